/*
 * Handles WebView navigation and loading events for the main activity. History updates refresh the
 * back handler's enabled state and the page background. Page start, page finish and main-frame
 * errors on the site are logged with a network flag, and a failed main-frame load is replaced by a
 * bundled offline page. Requests to the bundled-asset host are served from the app's assets, and a
 * crashed renderer makes the activity drop its WebView and recreate. Links open outside the
 * WebView unless they point at the site, the bundled assets, or a data, blob or about URL.
 */
package app.update;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import assets.AssetHost;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionBase;
import routes.PathRoute;
import ru.fendafen.app.MainActivity;
import ru.fendafen.app.PullJob;

// WebViewClient приложения
public final class AppWebViewClient extends WebViewClient {
    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        MainActivity activity = this.activity;
        BackHandler backHandler = activity.backCallback;
        // Back is enabled whenever WebView can go back, and also on a bundled-asset URL even when
        // it has no history.
        backHandler.enabled = view.canGoBack() || MainActivity.isAppAssetsUrl(Uri.parse(url));
        FunctionBase callback = backHandler.backCallback;
        // When backCallback is set, it runs after every update of the enabled flag.
        if (callback != null) {
            ((Function0<?>) callback).invoke();
        }
        activity.readPageBackground();
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        // Marks the page as shown, which ends the splash keep condition in ActivityDispatch.
        this.activity.restored = true;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MainActivity mainActivity = this.activity;
        mainActivity.restored = true;
        mainActivity.readPageBackground();
        // The pull and the navigation log run only for site URLs, not for bundled pages.
        if (!MainActivity.isSiteUrl(Uri.parse(url))) {
            return;
        }
        // A background pull starts only when an auth cookie exists.
        if (PullJob.getAuthCookie() != null) {
            MainActivity.startBackgroundPull(mainActivity);
        }
        // Диагностика: данные навигации страницы в лог
        view.evaluateJavascript("(function(){var n=performance.getEntriesByType('navigation')[0];return n?['transfer',n.transferSize,'body',n.encodedBodySize,'worker',Math.round(n.workerStart),'delivery',n.deliveryType||'-'].join(' '):'none'})()", new PageCallback(1, this));
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!MainActivity.isSiteUrl(Uri.parse(url))) {
            return;
        }
        // Logs whether the network is up when a site page begins loading, as net=1 or net=0.
        StringBuilder sb = new StringBuilder("page: started net=");
        sb.append(this.activity.isNetworkAvailable() ? "1" : "0");
        Log.i("Dusha", sb.toString());
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures and off-site pages are ignored; only a failed main-frame site load
        // is logged and replaced.
        if (!request.isForMainFrame() || !MainActivity.isSiteUrl(request.getUrl())) {
            return;
        }
        // For example, error code 5 with the network down logs 'page: error 5 net=0'. The offline
        // page then gets the same flag and the encoded failing URL as query parameters.
        StringBuilder sb = new StringBuilder("page: error ");
        sb.append(error.getErrorCode());
        sb.append(" net=");
        sb.append(this.activity.isNetworkAvailable() ? "1" : "0");
        Log.i("Dusha", sb.toString());
        // Своя страница вместо системной заглушки WebView
        view.loadUrl("https://appassets.androidplatform.net/assets/offline.html?net=" + (this.activity.isNetworkAvailable() ? 1 : 0) + "&u=" + Uri.encode(request.getUrl().toString()));
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only HTTP errors on a site page's main frame are logged; the page itself stays as the
        // server sent it.
        if (!request.isForMainFrame() || !MainActivity.isSiteUrl(request.getUrl())) {
            return;
        }
        StringBuilder sb = new StringBuilder("page: http ");
        sb.append(errorResponse.getStatusCode());
        sb.append(" net=");
        sb.append(this.activity.isNetworkAvailable() ? "1" : "0");
        Log.i("Dusha", sb.toString());
    }

    @Override
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        MainActivity activity = this.activity;
        // The dead WebView is detached and destroyed before recreate so the new activity builds a
        // fresh one. Returning true reports the crash as handled.
        activity.rootLayout.removeView(activity.webView);
        activity.webView.destroy();
        activity.webView = null;
        activity.recreate();
        return true;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Only requests to the bundled-asset host are intercepted; returning null elsewhere lets
        // WebView load normally.
        if (MainActivity.isAppAssetsUrl(request.getUrl())) {
            AssetHost assetHost = this.activity.assetLoader;
            Uri uri = request.getUrl();
            // Первый маршрут с подходящими схемой, хостом и префиксом пути отдаёт файл из assets
            for (Object entry : (ArrayList) assetHost.target) {
                PathRoute route = (PathRoute) entry;
                String prefix = route.pathPrefix;
                // Plain http never matches. An https URI matches when its authority equals the
                // route's and its path starts with the route prefix.
                AssetHost handler = uri.getScheme().equals("http") ? null : (uri.getScheme().equals("http") || uri.getScheme().equals("https")) && uri.getAuthority().equals(route.authority) && uri.getPath().startsWith(prefix) ? route.handler : null;
                if (handler != null) {
                    // The prefix is cut from the path, so /assets/offline.html with prefix
                    // /assets/ leaves offline.html.
                    String path = uri.getPath().replaceFirst(prefix, "");
                    try {
                        AssetHost assets = (AssetHost) handler.target;
                        // A leading slash is dropped, but a lone '/' is kept as it is.
                        String substring = path.length() > 1 && path.charAt(0) == '/' ? path.substring(1) : path;
                        InputStream open = ((MainActivity) assets.target).getAssets().open(substring, AssetManager.ACCESS_STREAMING);
                        // .svgz assets are gunzipped as they are read, so the page receives plain
                        // SVG.
                        InputStream gZIPInputStream = substring.endsWith(".svgz") ? new GZIPInputStream(open) : open;
                        String mimeType = AssetHost.guessMimeType(path);
                        return new WebResourceResponse(mimeType, null, gZIPInputStream);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                        // A missing or unreadable asset gives an empty response with no MIME type
                        // or body, and the network is not tried.
                        return new WebResourceResponse(null, null, null);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme;
        Uri url = request.getUrl();
        // APK links go to the browser before any other check, even on the site host.
        if (MainActivity.isApkUrl(url)) {
            this.activity.openInBrowser(url);
            return true;
        }
        // Returning false keeps site and bundled pages inside the WebView.
        if (MainActivity.isSiteUrl(url) || MainActivity.isAppAssetsUrl(url)) {
            return false;
        }
        // A null scheme is treated as empty, so such a URL falls through to openExternalUrl.
        if (url.getScheme() == null) {
            scheme = "";
        } else {
            scheme = url.getScheme();
        }
        if (scheme.equals("data") || scheme.equals("blob") || scheme.equals("about")) {
            return false;
        }
        // Everything else, such as tel or mailto links, is opened outside the app.
        this.activity.openExternalUrl(url);
        return true;
    }

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;
}
