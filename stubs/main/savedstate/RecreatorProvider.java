// Stand-in for the recreator's state provider: the classes to build again when the owner is recreated.
package savedstate;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import app.update.PushRegistrationHelper;

public final class RecreatorProvider implements SavedStateProvider {
    public final PushRegistrationHelper registry;
    /** Class names, in the order they were added. */
    public final Set<String> classes = new LinkedHashSet<>();

    public RecreatorProvider(PushRegistrationHelper registry) {
        this.registry = registry;
    }

    /** The saved state: the class names under "classes". */
    @Override
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putStringArrayList("classes", new ArrayList<>(classes));
        return state;
    }
}
