package com.fenlaro.neckfragrances.appUtils;

/**
 * The app's own Application for tests (robolectric.properties names it). On a phone Retrofit finds
 * Android's VM and hands its answers to the main looper; on this JVM it would answer on OkHttp's thread.
 * Retrofit picks its platform once, when its class loads, so this is done before any test runs.
 */
public class TestAppController extends AppController {
    static {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestAppController.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
