// Stand-in for a lazy provider: get() builds its instance through the factory once, then returns it.
package q0;

public final class c_2 {
    private final b_2 factory;
    private boolean built;
    private Object instance;

    public c_2(b_2 factory) {
        this.factory = factory;
    }

    public synchronized Object get() {
        if (!built) {
            instance = factory.get();
            built = true;
        }
        return instance;
    }
}
