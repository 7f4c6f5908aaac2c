// Stand-in for androidx.activity's edge-to-edge helper for API 26-27: content behind transparent system bars.
package activity;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class EdgeToEdgeImpl {

    public void setUp(SystemBarStyle status, SystemBarStyle nav, Window window, View decor,
            boolean statusBarIsDark, boolean navBarIsDark) {
        layOutBehindBars(window, decor);
        // The bar colours are drawn by the window, not by translucent system scrims.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(status.scrim(statusBarIsDark));
        window.setNavigationBarColor(nav.scrim(navBarIsDark));
        setBarIcons(window, decor, statusBarIsDark, navBarIsDark);
    }

    // Below 30 the decor's layout flags put the content under both bars.
    protected void layOutBehindBars(Window window, View decor) {
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    // Light icons over a dark bar: the "light bar" flags (dark icons) are cleared, else set.
    protected void setBarIcons(Window window, View decor, boolean statusBarIsDark, boolean navBarIsDark) {
        int flags = decor.getSystemUiVisibility();
        flags = statusBarIsDark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        flags = navBarIsDark ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(flags);
    }

    // No display cutout API below 28.
    public void adjustLayoutInDisplayCutoutMode(Window window) {
    }
}
