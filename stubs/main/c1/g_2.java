// Stand-in for a small int setting handed to v0.j_2 (the .kt builds it with 8).
package c1;

public final class g_2 {
    public final int a;

    public g_2(int value) {
        this.a = value;
    }
}
