// Stand-in for androidx.core.splashscreen's SplashScreen (pre-31 implementation): splash theme, then the app theme, and the first draw held.
package app.update;

import ru.fendafen.app.MainActivity;

import splash.KeepCondition;

public class SplashScreenImpl {
    public final MainActivity activity;
    // One helper does both steps; setupPreDraw keeps the condition in it.
    public final PushRegistrationHelper helper;

    public SplashScreenImpl(MainActivity activity) {
        this.activity = activity;
        this.helper = new PushRegistrationHelper(activity);
    }

    // Called before super.onCreate: reads the splash attributes and switches to postSplashScreenTheme.
    public void install() {
        helper.applySplashTheme();
    }

    // Holds the content's drawing while the condition says keep.
    public void setKeepOnScreenCondition(KeepCondition condition) {
        // A condition that is not an ActivityDispatch throws ClassCastException; androidx takes
        // any KeepOnScreenCondition.
        helper.setupPreDraw((ActivityDispatch) condition);
    }
}
