// Stand-in for the Play services continuation listener: copies a task's outcome to another task.
package cloudmessaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Executor;

public final class ContinuationListener implements OnCompleteListener<Object> {
    public final Executor executor;
    public final i2.b_2 token;
    public final TaskCompletionSource<Object> target;

    public ContinuationListener(Executor executor, i2.b_2 token, TaskCompletionSource<Object> target) {
        this.executor = executor;
        this.token = token;
        this.target = target;
    }

    @Override
    public void onComplete(Task<Object> task) {
        executor.execute(() -> {
            if (task.isSuccessful()) {
                target.trySetResult(task.getResult());
            } else {
                target.trySetException(task.getException());
            }
        });
    }
}
