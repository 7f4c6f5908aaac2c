// Stand-in for a small int-tagged object the splash helper keeps (the .kt builds it with 7).
package a2;

public final class l_2 {
    public final int a;

    public l_2(int value) {
        this.a = value;
    }
}
