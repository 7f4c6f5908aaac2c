// Stand-in for the splash pre-draw listener: holds the first draw while the keep condition holds.
package q;

import android.view.View;
import android.view.ViewTreeObserver;

import app.update.ActivityDispatch;
import app.update.PushRegistrationHelper;

public final class a_2 implements ViewTreeObserver.OnPreDrawListener {
    public final PushRegistrationHelper a;
    public final View b;
    public final int c;

    public a_2(PushRegistrationHelper helper, View view, int kind) {
        this.a = helper;
        this.b = view;
        this.c = kind;
    }

    @Override
    public boolean onPreDraw() {
        if (((ActivityDispatch) a.secondary).shouldKeep()) return false;
        b.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
