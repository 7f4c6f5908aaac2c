// Stand-in for a dependency factory: get() builds an instance.
package q0;

public interface b_2 {
    Object get();
}
