// Stand-in for the Play services Tasks helper: ready-made tasks and a blocking wait.
package a;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v1.n_2;

public final class a_2 {
    private a_2() {
    }

    /** A task already failed with e. */
    public static n_2 m(Exception e) {
        n_2 task = new n_2();
        task.j(e);
        return task;
    }

    /** A task already completed with value. */
    public static n_2 n(Object value) {
        n_2 task = new n_2();
        task.i(value);
        return task;
    }

    /** Waits up to seconds for task; its result, or its failure as ExecutionException. */
    public static Object c(n_2 task, long seconds)
            throws ExecutionException, InterruptedException, TimeoutException {
        f1.s_2.e(task);
        if (!task.g()) {
            CountDownLatch done = new CountDownLatch(1);
            task.b.a(t -> done.countDown());
            task.m();
            if (!done.await(seconds, TimeUnit.SECONDS)) {
                throw new TimeoutException("Timed out waiting for Task");
            }
        }
        if (task.h()) return task.f();
        throw new ExecutionException(task.e());
    }
}
