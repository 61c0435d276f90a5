/* Stand-in for the Fabric SDK's per-kit context (the SDK is not served): a context kept with the kit's name and path. */
package d.a.a.a;

import android.content.Context;
import android.content.ContextWrapper;

class d_2 extends ContextWrapper {
    d_2(Context base, String componentName, String componentPath) {
        super(base);
    }
}
