// Stand-in for the Play services task completion source: the side that completes its task.
package v1;

public final class h_2 {
    public final n_2 a = new n_2();

    /** Completes the task with a result; ignored once it is complete. */
    public void b(Object result) {
        a.i(result);
    }

    /** Fails the task; ignored once it is complete. */
    public void c(Exception failure) {
        a.j(failure);
    }
}
