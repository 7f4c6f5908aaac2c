// Stand-in for androidx.fragment's BackStackRecord: its ops and the tasks run once it is committed.
package fragments;

import java.util.ArrayList;

public final class StackRecord {
    public boolean inProgress;
    public ArrayList<StackOp> ops = new ArrayList<>();
    // Made on first use.
    public ArrayList<Runnable> onCommitTasks;
    public boolean committed;

    // Nothing here saves state, so allowStateLoss changes nothing. Each task runs once.
    public void commit(boolean allowStateLoss) {
        // Unlike BackStackRecord, a repeat commit doesn't throw here and the tasks run
        // immediately.
        committed = true;
        ArrayList<Runnable> tasks = onCommitTasks;
        onCommitTasks = null;
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }
}
