// Stand-in for a task's listener queue: holds completion listeners until the task completes.
package v1;

import java.util.ArrayDeque;

public final class m_2 {
    private final ArrayDeque<a_2> listeners = new ArrayDeque<>();

    public void a(a_2 listener) {
        synchronized (this) {
            listeners.add(listener);
        }
    }

    /** Runs each waiting listener once, outside the lock. */
    public void b(n_2 task) {
        while (true) {
            a_2 listener;
            synchronized (this) {
                listener = listeners.poll();
            }
            if (listener == null) return;
            listener.a(task);
        }
    }
}
