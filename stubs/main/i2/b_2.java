// Stand-in for an opaque token passed to the task listener and to v0.j_2; the .kt calls no member.
package i2;

public final class b_2 {
    /** The shared instance. */
    public static final b_2 b = new b_2();

    public b_2() {
    }
}
