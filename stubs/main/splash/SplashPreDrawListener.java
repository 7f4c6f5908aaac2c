// Stand-in for the splash pre-draw listener: holds the first draw while the keep condition holds.
package splash;

import android.view.View;
import android.view.ViewTreeObserver;

import app.update.ActivityDispatch;
import app.update.PushRegistrationHelper;

public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final PushRegistrationHelper helper;
    public final View view;
    public final int kind;

    public SplashPreDrawListener(PushRegistrationHelper helper, View view, int kind) {
        this.helper = helper;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public boolean onPreDraw() {
        if (((ActivityDispatch) helper.secondary).shouldKeep()) return false;
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
