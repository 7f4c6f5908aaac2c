// Stand-in for Firebase's token job: kind 0 gets the token, 1 deletes it; the outcome completes source.
package q2;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.FirebaseMessaging;

public final class q_2 implements Runnable {
    public final FirebaseMessaging a;
    public final TaskCompletionSource<Object> b;
    public final int c;

    public q_2(FirebaseMessaging messaging, TaskCompletionSource<Object> source, int kind) {
        this.a = messaging;
        this.b = source;
        this.c = kind;
    }

    @Override
    public void run() {
        try {
            if (c == 0) {
                b.trySetResult(a.g());
            } else {
                a.h();
                b.trySetResult(null);
            }
        } catch (Exception e) {
            b.trySetException(e);
        }
    }
}
