// Stand-in for androidx.webkit's WebViewCompat: the API level its current-package lookup runs on.
package webcompat;

import android.os.Build;

public final class WebViewPackageCompat {
    // WebView.getCurrentWebViewPackage() exists from 26, the app's minSdk.
    public static final int API_LEVEL = Build.VERSION.SDK_INT;

    private WebViewPackageCompat() {
    }
}
