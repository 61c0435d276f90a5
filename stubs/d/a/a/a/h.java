/*
 * Stand-in for the Fabric SDK's kit initialisation task (the SDK is not served): only the members that
 * d.a.a.a.i calls. Started on the host's executor, it runs the kit's check, its work and then its result.
 */
package d.a.a.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

import d.a.a.a.n.c.m;

class h<Result> {
    private final i<Result> kit;
    private final Collection<m> dependencies = new ArrayList<>();

    h(i<Result> kit) {
        this.kit = kit;
    }

    Collection<m> c() {
        return dependencies;
    }

    void a(Executor executor, Void... params) {
        executor.execute(() -> {
            if (kit.z()) {
                kit.a(kit.m());
            } else {
                kit.b((Result) null);
            }
        });
    }
}
