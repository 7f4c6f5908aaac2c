// Stand-in for a fixed-instance provider: c is the instance, get() returns it.
package a2;

public final class i_2 implements q0.b_2 {
    public final Object c;

    public i_2(Object instance) {
        this.c = instance;
    }

    @Override
    public Object get() {
        return c;
    }
}
