// Stand-in for the default settings of v0.j_2: f is the default instance.
package v0;

public final class a_2 {
    public static final a_2 f = new a_2();

    private a_2() {
    }
}
