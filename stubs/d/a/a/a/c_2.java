/* Stand-in for the Fabric SDK's host object (the SDK is not served): only the executor that d.a.a.a.i uses. */
package d.a.a.a;

import java.util.concurrent.ExecutorService;

public class c_2 {
    private final ExecutorService executor;

    public c_2(ExecutorService executor) {
        this.executor = executor;
    }

    public ExecutorService b() {
        return executor;
    }
}
