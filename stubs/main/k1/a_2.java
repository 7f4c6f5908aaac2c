// Stand-in for the Play services named thread factory.
package k1;

import java.util.concurrent.ThreadFactory;

public final class a_2 implements ThreadFactory {
    public final String a;

    public a_2(String name) {
        this.a = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, a);
    }
}
