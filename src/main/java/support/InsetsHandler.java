/*
 * Pads the view it is attached to by the combined system bar, display cutout and keyboard insets,
 * so the layout never sits under any of them.
 */
package support;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// Отступы корневого макета: системные панели, вырез экрана и клавиатура
public final class InsetsHandler implements OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // CONSUMED keeps these insets from reaching child views, so the children must not pad
        // themselves for the same bars again.
        return WindowInsetsCompat.CONSUMED;
    }
}
