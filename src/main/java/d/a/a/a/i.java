/*
 * Abstract base for units that produce a Result and are ordered among themselves by a dependency
 * annotation read from the subclass. The constructor creates the h holder and reads that
 * annotation; a(Context, ...) must then supply the host, callback and id provider, and wraps the
 * context using r() and v(). compareTo relies on b(i) and x() so that a dependent sorts after what
 * it depends on.
 */
package d.a.a.a;

import android.content.Context;

import d.a.a.a.n.b.s;
import d.a.a.a.n.c.e_2;
import d.a.a.a.n.c.m;

import java.io.File;
import java.util.Collection;

public abstract class i<Result> implements Comparable<i> {

    public abstract String w();

    final e_2 g;
    h<Result> c;

    Context d_4;
    c_2 b;
    s f;
    f_2<Result> e;

    public i() {
        this.c = new h<Result>(this);
        // Null when the subclass has no e_2 annotation, which is what x() tests.
        this.g = getClass().getAnnotation(e_2.class);
    }

    protected boolean z() {
        return true;
    }

    protected abstract Result m();

    protected void a(Result result) {
    }

    protected void b(Result result) {
    }

    public abstract String r();

    public Context n() {
        return this.d_4;
    }

    public c_2 p() {
        return this.b;
    }

    protected s q() {
        return this.f;
    }

    public String v() {
        // If r() returns "x" and the separator is '/', this gives ".Fabric/x".
        return ".Fabric" + File.separator + r();
    }

    /**
     * Until this runs, n(), p() and q() return null.
     */
    void a(Context context, c_2 host, f_2<Result> callback, s idProvider) {
        this.b = host;
        // keep a context bound to this identifier and its path
        this.d_4 = new d_2(context, r(), v());
        this.e = callback;
        this.f = idProvider;
    }

    boolean x() {
        return g != null;
    }

    boolean b(i other) {
        boolean result = false;
        if (x()) {
            Class[] kitDependencies = this.g.value();
            for (Class dependency : kitDependencies) {
                // Matches when other's class is a listed class or extends one.
                if (dependency.isAssignableFrom(other.getClass())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected Collection<m> o() {
        return this.c.c();
    }

    final void y() {
        c.a(b.b(), (Void) null);
    }

    // an instance that depends on the other sorts after it; annotated ones sort after plain ones
    @Override
    public int compareTo(i other) {
        int result = 0;

        // If this lists other's class, 1 puts this after other; when neither depends on the other
        // and both are annotated or both plain, 0 leaves them unordered.
        if (this.b(other)) {
            result = 1;
        } else if (other.b(this)) {
            result = -1;
        } else if (this.x() && !other.x()) {
            result = 1;
        } else if (!this.x() && other.x()) {
            result = -1;
        }

        return result;
    }

}
