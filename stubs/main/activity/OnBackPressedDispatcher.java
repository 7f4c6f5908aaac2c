// Stand-in for androidx.activity's OnBackPressedDispatcher: hands a back press to the last-added enabled handler.
package activity;

import app.update.BackHandler;

import java.util.ArrayList;

public final class OnBackPressedDispatcher {
    // In the order added; the last enabled one gets the press.
    public final ArrayList<BackHandler> callbacks = new ArrayList<>();
    // The handler whose back gesture has started and not yet ended.
    public BackHandler inProgressCallback;
    public boolean hasEnabledCallbacks;
    // Runs when no handler is enabled.
    private final Runnable fallback;

    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * Only the flag is recomputed; on API 33 and up, androidx also registers or unregisters its
     * OnBackInvokedCallback when the flag changes.
     */
    public void updateEnabledCallbacks() {
        boolean any = false;
        for (BackHandler handler : callbacks) {
            if (handler.enabled) {
                any = true;
                break;
            }
        }
        hasEnabledCallbacks = any;
    }

    private BackHandler topEnabled() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackHandler handler = callbacks.get(i);
            if (handler.enabled) {
                return handler;
            }
        }
        return null;
    }

    // A back gesture starts: the handler that would take the press is told and remembered.
    public void onBackStarted() {
        BackHandler handler = topEnabled();
        inProgressCallback = handler;
        if (handler != null) {
            handler.onBackStarted();
        }
    }

    // The gesture was abandoned: the handler it started on is told.
    public void onBackCancelled() {
        BackHandler handler = inProgressCallback;
        inProgressCallback = null;
        if (handler != null) {
            handler.onBackCancelled();
        }
    }

    public void onBackPressed() {
        BackHandler handler = topEnabled();
        inProgressCallback = null;
        if (handler != null) {
            handler.handleOnBackPressed();
        } else if (fallback != null) {
            fallback.run();
        }
    }
}
