// Stand-in for Firebase's token job: kind 0 gets the token, 1 deletes it; the outcome completes source.
package q2;

import com.google.firebase.messaging.FirebaseMessaging;

import v1.h_2;

public final class q_2 implements Runnable {
    public final FirebaseMessaging a;
    public final h_2 b;
    public final int c;

    public q_2(FirebaseMessaging messaging, h_2 source, int kind) {
        this.a = messaging;
        this.b = source;
        this.c = kind;
    }

    @Override
    public void run() {
        try {
            if (c == 0) {
                b.b(a.g());
            } else {
                a.h();
                b.b(null);
            }
        } catch (Exception e) {
            b.c(e);
        }
    }
}
