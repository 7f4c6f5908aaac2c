// Stand-in for the recreator: the classes to build again when the owner is recreated.
package e0;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import app.update.PushRegistrationHelper;

public final class a_2 implements d_2 {
    public final PushRegistrationHelper a;
    /** Class names, in the order they were added. */
    public final Set<String> a_3 = new LinkedHashSet<>();

    public a_2(PushRegistrationHelper registry) {
        this.a = registry;
    }

    /** The saved state: the class names under "classes". */
    @Override
    public Bundle a() {
        Bundle state = new Bundle();
        state.putStringArrayList("classes", new ArrayList<>(a_3));
        return state;
    }
}
