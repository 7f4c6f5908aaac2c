// Stand-in for the Play services argument checks.
package f1;

public final class s_2 {
    private s_2() {
    }

    /** x, or NullPointerException when it is null. */
    public static <T> T e(T x) {
        if (x == null) throw new NullPointerException("null reference");
        return x;
    }

    /** s, or IllegalArgumentException with message when it is null or empty. */
    public static String d(String s, String message) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException(message);
        return s;
    }
}
