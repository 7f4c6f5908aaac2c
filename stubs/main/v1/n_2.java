// Stand-in for the Play services task: completes once with a result or an exception.
package v1;

public final class n_2 {
    public final m_2 b = new m_2();

    private boolean complete;
    private Object result;
    private Exception exception;

    /** Complete. */
    public synchronized boolean g() {
        return complete;
    }

    /** Completed with a result. */
    public synchronized boolean h() {
        return complete && exception == null;
    }

    /** The result; throws while incomplete or when the task failed. */
    public synchronized Object f() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new IllegalStateException("Task failed", exception);
        return result;
    }

    /** The failure, or null. */
    public synchronized Exception e() {
        return exception;
    }

    /** Completes with a result; false when already complete. */
    public boolean i(Object value) {
        synchronized (this) {
            if (complete) return false;
            complete = true;
            result = value;
        }
        m();
        return true;
    }

    /** Completes with a failure; false when already complete. */
    public boolean j(Exception failure) {
        if (failure == null) throw new NullPointerException("Exception must not be null");
        synchronized (this) {
            if (complete) return false;
            complete = true;
            exception = failure;
        }
        m();
        return true;
    }

    /** Runs the waiting listeners if the task is complete. */
    public void m() {
        synchronized (this) {
            if (!complete) return;
        }
        b.b(this);
    }
}
