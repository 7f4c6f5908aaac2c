// Stand-in for the Play services continuation listener: copies a task's outcome to another task.
package v1;

import java.util.concurrent.Executor;

public final class k_2 implements a_2 {
    public final Executor a;
    public final i2.b_2 b;
    public final n_2 c;

    public k_2(Executor executor, i2.b_2 token, n_2 target) {
        this.a = executor;
        this.b = token;
        this.c = target;
    }

    @Override
    public void a(n_2 task) {
        a.execute(() -> {
            if (task.h()) {
                c.i(task.f());
            } else {
                c.j(task.e());
            }
        });
    }
}
