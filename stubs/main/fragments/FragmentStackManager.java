// Stand-in for androidx.fragment's FragmentManager: its back stack, the transition being cancelled and its back callback.
package fragments;

import android.util.Log;

import app.update.BackHandler;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;

public final class FragmentStackManager {
    // The record of a predictive back gesture under way, if any.
    public StackRecord transitionRecord;
    public ArrayList<StackRecord> backStack = new ArrayList<>();
    // Enabled while there is something to pop.
    public final BackHandler backCallback = new BackHandler(1, this);

    public static boolean isLoggable(int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    public void refreshCallbacks() {
        // FragmentManager also weighs pending actions and primary navigation; here only the stack
        // counts.
        backCallback.enabled = backStack != null && !backStack.isEmpty();
        // The dispatcher holding the callback recounts its enabled handlers.
        if (backCallback.backCallback != null) {
            ((Function0<?>) backCallback.backCallback).invoke();
        }
    }
}
