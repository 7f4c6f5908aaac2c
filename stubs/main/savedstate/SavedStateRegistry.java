// Stand-in for the saved-state registry of an owner: providers by key and the restored state.
package savedstate;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SavedStateRegistry {
    /** The owner (a lifecycle.LifecycleOwner). */
    public final Object owner;
    /** Guards components. */
    public final Object lock = new Object();
    public final Map<String, SavedStateProvider> components = new LinkedHashMap<>();
    public boolean attached;
    /** The restored state not yet consumed. */
    public Bundle restoredState;
    public boolean isRestored;
    public boolean isAllowingSavingState = true;

    public SavedStateRegistry(Object owner) {
        this.owner = owner;
    }

    /** Attaches to the owner, once. */
    public void performAttach() {
        // Unlike androidx, this adds no lifecycle observer to toggle isAllowingSavingState on
        // start and stop.
        if (attached) throw new IllegalStateException("SavedStateRegistry was already attached.");
        attached = true;
    }
}
