// Stand-in for Firebase's token job: kind 0 gets the token, 1 deletes it; the outcome completes source.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TokenTask implements Runnable {
    public final FirebaseMessaging messaging;
    public final TaskCompletionSource<Object> source;
    public final int kind;

    public TokenTask(FirebaseMessaging messaging, TaskCompletionSource<Object> source, int kind) {
        this.messaging = messaging;
        this.source = source;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            if (kind == 0) {
                source.trySetResult(messaging.g());
            } else {
                messaging.h();
                source.trySetResult(null);
            }
        } catch (Exception e) {
            source.trySetException(e);
        }
    }
}
