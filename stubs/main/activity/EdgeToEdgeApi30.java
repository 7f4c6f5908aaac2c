// Stand-in for androidx.activity's edge-to-edge helper for API 30+: window insets controller instead of system UI flags.
package activity;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class EdgeToEdgeApi30 extends EdgeToEdgeApi29 {

    @Override
    protected void layOutBehindBars(Window window, View decor) {
        window.setDecorFitsSystemWindows(false);
    }

    @Override
    protected void setBarIcons(Window window, View decor, boolean statusBarIsDark, boolean navBarIsDark) {
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) {
            super.setBarIcons(window, decor, statusBarIsDark, navBarIsDark);
            return;
        }
        int status = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        int nav = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(statusBarIsDark ? 0 : status, status);
        controller.setSystemBarsAppearance(navBarIsDark ? 0 : nav, nav);
    }

    @Override
    public void adjustLayoutInDisplayCutoutMode(Window window) {
        setCutoutMode(window, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
    }
}
