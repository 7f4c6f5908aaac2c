// Stand-in for androidx.activity's lifecycle-bound back callback registration: adds a handler to a dispatcher until cancelled.
package activity;

import app.update.BackHandler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionBase;

import lifecycle.LifecycleOwner;

public final class OnBackPressedCancellable {
    public final OnBackPressedDispatcher dispatcher;
    public final LifecycleOwner owner;
    public final BackHandler handler;

    /**
     * The owner is unused; androidx adds the handler only once started and removes it on stop.
     */
    public OnBackPressedCancellable(OnBackPressedDispatcher dispatcher, LifecycleOwner owner, BackHandler handler) {
        this.dispatcher = dispatcher;
        this.owner = owner;
        this.handler = handler;
        dispatcher.callbacks.add(handler);
    }

    public void cancel() {
        dispatcher.callbacks.remove(handler);
        // A gesture still under way on this handler is cancelled first.
        if (dispatcher.inProgressCallback == handler) {
            handler.onBackCancelled();
            dispatcher.inProgressCallback = null;
        }
        handler.listeners.remove(this);
        // The dispatcher recounts its enabled handlers, then the handler forgets it.
        FunctionBase listener = handler.backCallback;
        if (listener != null) {
            ((Function0<?>) listener).invoke();
        }
        handler.backCallback = null;
    }
}
