// Stand-in for androidx.core's insets dispatch setting: which way window insets reach the root view.
package insets;

public final class InsetsConfig {
    // 0: the platform's own dispatch, through the listener set on the root.
    public static final int MODE = 0;

    private InsetsConfig() {
    }
}
