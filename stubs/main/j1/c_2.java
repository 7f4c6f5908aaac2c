// Stand-in for the Firebase app registry's shared state: a is the lock app set-up takes.
package j1;

public final class c_2 {
    public static final Object a = new Object();

    private c_2() {
    }
}
