// Stand-in for the class scheduled for recreation: it must have a public no-argument constructor.
package z;

public final class c_2 {
    public c_2() {
    }
}
