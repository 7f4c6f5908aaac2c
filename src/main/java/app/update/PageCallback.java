/*
 * Receives a JavaScript result from WebView and acts on it by kind. Kind 0 parses a CSS color
 * string from the page, paints the root layout with it and switches the system bar icons for a
 * light or dark background. Any other kind logs the navigation timing string with the current
 * network flag.
 */
package app.update;

import android.graphics.Color;
import android.util.Log;
import android.view.Window;
import android.webkit.ValueCallback;

import java.util.regex.Matcher;

import androidx.core.view.WindowInsetsControllerCompat;

import ru.fendafen.app.MainActivity;

public final class PageCallback implements ValueCallback {
    public final int kind;
    public final Object payload;

    @Override
    public final void onReceiveValue(Object obj) {
        Object obj2 = this.payload;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj2;
                String color = (String) obj;
                if (color != null) {
                    Matcher m = MainActivity.rgbaPattern.matcher(color);
                    // A fourth group below 0.5, such as 0.3, leaves the background unchanged; a
                    // missing fourth group counts as opaque.
                    if (m.find() && !(m.group(4) != null && Float.parseFloat(m.group(4)) < 0.5f)) {
                        int r = Integer.parseInt(m.group(1));
                        int green = Integer.parseInt(m.group(2));
                        int b = Integer.parseInt(m.group(3));
                        mainActivity.rootLayout.setBackgroundColor(Color.rgb(r, green, b));
                        // Светлый фон — тёмные значки системных панелей
                        boolean z = (b * 0.114d) + ((green * 0.587d) + (r * 0.299d)) > 150.0d;
                        // The compat controller picks the bar appearance API for each version.
                        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(mainActivity.getWindow(), mainActivity.getWindow().getDecorView());
                        // The weights sum to 1, so gray 200,200,200 gives 200 and dark bar icons,
                        // while 100,100,100 gives 100 and keeps light icons.
                        controller.setAppearanceLightStatusBars(z);
                        controller.setAppearanceLightNavigationBars(z);
                    }
                }
                break;
            default:
                AppWebViewClient appWebViewClient = (AppWebViewClient) obj2;
                String perf = (String) obj;
                // The script result is appended unchanged after 'nav'.
                StringBuilder net = new StringBuilder("page: finished net=");
                net.append(appWebViewClient.activity.isNetworkAvailable() ? "1" : "0");
                net.append(" nav ");
                net.append(perf);
                Log.i("Dusha", net.toString());
                break;
        }
    }

    public PageCallback(int i, Object obj) {
        this.kind = i;
        this.payload = obj;
    }
}
