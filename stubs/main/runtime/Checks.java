// Stand-in for kotlin.jvm.internal.Intrinsics: the null check on parameters declared non-null.
package runtime;

public final class Checks {
    private Checks() {
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
