/*
 * Posted callback that only asks the main activity to run its deferred pull when it executes; it
 * keeps no state of its own.
 */
package result;

import ru.fendafen.app.MainActivity;

// Повтор отложенного опроса активности
public final class PullRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public PullRunnable(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.runPendingPull();
    }
}
