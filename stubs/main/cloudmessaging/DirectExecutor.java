// Stand-in for the executor the messenger client's continuations run on: the calling thread.
package cloudmessaging;

import java.util.concurrent.Executor;

public final class DirectExecutor {
    public static final Executor INSTANCE = Runnable::run;

    private DirectExecutor() {
    }
}
