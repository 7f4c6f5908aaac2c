// Stand-in for androidx.activity's edge-to-edge helper for API 29: also turns off the system's bar contrast scrims.
package activity;

import android.view.View;
import android.view.Window;

@SuppressWarnings("deprecation")
public class EdgeToEdgeApi29 extends EdgeToEdgeApi28 {

    @Override
    public void setUp(SystemBarStyle status, SystemBarStyle nav, Window window, View decor,
            boolean statusBarIsDark, boolean navBarIsDark) {
        super.setUp(status, nav, window, decor, statusBarIsDark, navBarIsDark);
        // Otherwise the system may paint its own scrim over a transparent bar.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
