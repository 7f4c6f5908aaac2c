// Stand-in for androidx.core.splashscreen's API 31+ implementation: the system draws the splash, so only the post-splash theme is applied.
package splash;

import android.util.TypedValue;

import app.update.SplashScreenImpl;

import ru.fendafen.app.MainActivity;

public final class SplashScreenImpl31 extends SplashScreenImpl {

    public SplashScreenImpl31(MainActivity activity) {
        super(activity);
    }

    @Override
    public void install() {
        helper.applyPostSplashTheme(activity.getTheme(), new TypedValue());
    }
}
