// Stand-in for the executor the messenger client's continuations run on: the calling thread.
package b1;

import java.util.concurrent.Executor;

public final class h_2 {
    public static final Executor c = Runnable::run;

    private h_2() {
    }
}
