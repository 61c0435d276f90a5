package com.fenlaro.neckfragrances.appUtils;

import java.lang.reflect.Field;

/**
 * The app's own Application for tests (robolectric.properties names it), so that each test runs as a
 * fresh process on a phone would. On a phone Retrofit finds Android's VM and hands its answers to the
 * main looper; on this JVM it would answer on OkHttp's thread. Retrofit picks its platform once, when
 * its class loads, so this is done before any test runs. Material's snackbar queue is a static that a
 * new process starts empty.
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

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field snackbarManager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                    .getDeclaredField("snackbarManager");
            snackbarManager.setAccessible(true);
            snackbarManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
