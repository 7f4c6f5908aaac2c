// Stand-in for the Play services continuation listener: copies a task's outcome to another task.
package v1;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public final class k_2 implements OnCompleteListener<Object> {
    public final Executor a;
    public final i2.b_2 b;
    public final TaskCompletionSource<Object> c;

    public k_2(Executor executor, i2.b_2 token, TaskCompletionSource<Object> target) {
        this.a = executor;
        this.b = token;
        this.c = target;
    }

    @Override
    public void onComplete(Task<Object> task) {
        a.execute(() -> {
            if (task.isSuccessful()) {
                c.trySetResult(task.getResult());
            } else {
                c.trySetException(task.getException());
            }
        });
    }
}
