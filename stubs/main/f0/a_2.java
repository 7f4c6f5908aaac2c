// Stand-in for the saved-state registry of an owner: providers by key and the restored state.
package f0;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class a_2 {
    /** The owner (a lifecycle.LifecycleOwner). */
    public final Object a;
    /** Guards d. */
    public final Object c = new Object();
    public final Map<String, e0.d_2> d = new LinkedHashMap<>();
    /** Attached to the owner. */
    public boolean e;
    /** The restored state not yet consumed. */
    public Bundle f;
    /** Restored. */
    public boolean g;
    /** Saving state is still allowed. */
    public boolean h = true;

    public a_2(Object owner) {
        this.a = owner;
    }

    /** Attaches to the owner, once. */
    public void a() {
        if (e) throw new IllegalStateException("SavedStateRegistry was already attached.");
        e = true;
    }
}
