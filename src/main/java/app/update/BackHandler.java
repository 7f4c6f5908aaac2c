/*
 * Back-gesture callback whose behavior depends on kind, with owner as its target. Kind 0 owns the
 * main activity and either steps WebView history back or loads the start page. Kind 1 owns a
 * fragment stack manager; when a predictive back gesture is canceled, it reverts the in-progress
 * transition record and commits it. The enabled flag and backCallback are read and set by other
 * code, such as AppWebViewClient.
 */
package app.update;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import fragments.FragmentStackManager;
import fragments.StackOp;
import fragments.StackRecord;
import kotlin.jvm.internal.FunctionBase;
import ru.fendafen.app.MainActivity;
import tasks.DispatchTask;

// Обработчик системного «назад»; kind 1 — отмена жеста для менеджера фрагментов
public final class BackHandler {
    /**
     * Does nothing for either kind.
     */
    public final void onBackStarted() {
    }

    // Called by the dispatcher while this handler is enabled.
    public void handleOnBackPressed() {
        // Other kinds do nothing on a back press.
        if (this.kind == 0) {
            MainActivity activity = (MainActivity) this.owner;
            // A bundled page with no history keeps back enabled and returns to the start page.
            if (activity.webView.canGoBack()) {
                activity.webView.goBack();
            } else {
                // With no history to go back to, the fixed start page is loaded.
                activity.loadPage("https://portal.example/");
            }
        }
    }

    public void onBackCancelled() {
        // Only kind 1 reacts to a canceled gesture.
        switch (this.kind) {
            case 1:
                FragmentStackManager fragmentManager = (FragmentStackManager) this.owner;
                if (FragmentStackManager.isLoggable(Log.DEBUG)) {
                    Log.d("FragmentManager", "handleOnBackCancelled. PREDICTIVE_BACK = true fragment manager " + fragmentManager);
                }
                if (FragmentStackManager.isLoggable(Log.DEBUG)) {
                    Log.d("FragmentManager", "cancelBackStackTransition for transition " + fragmentManager.transitionRecord);
                }
                // With no transition in progress, nothing is reverted.
                if (fragmentManager.transitionRecord != null) {
                    StackRecord record = fragmentManager.transitionRecord;
                    record.inProgress = false;
                    ArrayList arrayList = record.ops;
                    // Walks the ops from last to first, lowering size after each removal of an
                    // earlier entry so the index stays on the next unvisited op. Example: [A
                    // expanded, B expanded with command 8] clears B's flag and removes A, which
                    // leaves [B].
                    for (int size = arrayList.size() - 1; size >= 0; size--) {
                        StackOp op = (StackOp) arrayList.get(size);
                        if (op.fromExpanded) {
                            if (op.command == 8) {
                                op.fromExpanded = false;
                                arrayList.remove(size - 1);
                                size--;
                            } else {
                                op.command = 2;
                                op.fromExpanded = false;
                                for (int i = size - 1; i >= 0; i--) {
                                    StackOp previousOp = (StackOp) arrayList.get(i);
                                    if (previousOp.fromExpanded) {
                                        arrayList.remove(i);
                                        size--;
                                    }
                                }
                            }
                        }
                    }
                    StackRecord current = fragmentManager.transitionRecord;
                    DispatchTask task = new DispatchTask(5, fragmentManager);
                    // The commit-task list is created on first use, then the dispatch task is
                    // added to the record's onCommitTasks.
                    if (current.onCommitTasks == null) {
                        current.onCommitTasks = new ArrayList();
                    }
                    current.onCommitTasks.add(task);
                    // The reverted record is committed before the callbacks are refreshed, and the
                    // transition then ends.
                    fragmentManager.transitionRecord.commit(false);
                    fragmentManager.refreshCallbacks();
                    // The record is cleared last, so a later cancel finds nothing to revert.
                    fragmentManager.transitionRecord = null;
                }
                break;
        }
    }

    /**
     * Handlers start disabled with an empty listener list.
     */
    public BackHandler(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
        this.enabled = false;
        this.listeners = new CopyOnWriteArrayList();
    }

    public final int kind;
    public final Object owner;
    public FunctionBase backCallback;
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;
}
