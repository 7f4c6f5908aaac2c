/*
 * Robolectric tests that drive MainActivity, a WebView shell around the portal at START, through
 * its launch, deep links, connectivity changes, link routing, back presses, page colour, splash
 * hold, insets, renderer crashes and logging. Each test builds an activity with launch or build,
 * then calls the captured WebViewClient, download listener or JavaScript callback directly. It
 * reads the result from the WebView shadow (the last loaded URL), from the application shadow
 * (started activities, taken in order by next()) or from the window. Device.online and
 * MainActivity.browserLaunchedAt are static and outlive any one activity, so the @Before method
 * resets both before every test.
 */
package ru.fendafen.app;

import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    /**
     * START is the portal root that every fallback returns to; APK is a link handed to an outside
     * browser rather than loaded; AS is the WebViewAssetLoader origin for bundled pages; OFF is
     * the offline page, which takes net=0 or 1 plus the encoded URL to retry in u.
     */
    static final String START = "https://portal.example/", APK = START + "app/portal.apk",
            AS = "https://appassets.androidplatform.net/assets/", OFF = AS + "offline.html?net=";

    @Test
    public void launcherStartLoadsPortal() {
        // Set before building, because the activity checks connectivity during setup to choose
        // between the portal and the offline page.
        Device.online(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("https://portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Both values are static; browserLaunchedAt is cleared so that no earlier hand-off to the
     * browser is on record, and startAndDeepLinks clears it again before its second APK link.
     */
    @Before
    public void online() { Device.online(true); MainActivity.browserLaunchedAt = 0; }

    /**
     * setup() runs create, start, resume and visible, so the WebView has already loaded its first
     * URL when this returns.
     */
    static ActivityController<MainActivity> build(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup(); }
    /**
     * A null link gives a plain ACTION_MAIN start; anything else arrives as an ACTION_VIEW deep
     * link.
     */
    static MainActivity launch(String link) { return build(link == null ? new Intent(ACTION_MAIN) : view(link)).get(); }
    static Intent view(String u) { return new Intent(ACTION_VIEW, Uri.parse(u)); }
    static String loaded(MainActivity a) { return shadowOf(a.webView).getLastLoadedUrl(); }
    static WebViewClient client(MainActivity a) { return shadowOf(a.webView).getWebViewClient(); }
    /**
     * Pops the oldest activity start not yet read, or null when none is left; the tests use null
     * to prove that nothing was launched.
     */
    static Intent next() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
    /**
     * Runs whatever is queued on the main looper; work the activity posts, such as the retry after
     * a network returns or the rebuild after a crash, happens only here.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * A proxy stands in for a real request: getUrl returns the parsed url and every other method
     * answers with main, so isForMainFrame tells a main frame from a subresource; only getUrl and
     * boolean getters may be called on it.
     */
    static WebResourceRequest req(String url, boolean main) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, a) -> m.getName().equals("getUrl") ? Uri.parse(url) : main);
    }

    /**
     * Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the log test expects it printed as is.
     */
    static WebResourceError err() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return ""; }
        };
    }

    /**
     * Registers an activity that resolves https VIEW intents with BROWSABLE and DEFAULT, so the
     * activity finds a browser package; the tests then check each hand-off by its package being
     * com.browser.
     */
    static void browser() throws Exception {
        ComponentName b = new ComponentName("com.browser", "com.browser.Main");
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(b);
        IntentFilter f = new IntentFilter(ACTION_VIEW);
        f.addCategory(CATEGORY_BROWSABLE); f.addCategory(CATEGORY_DEFAULT); f.addDataScheme("https");
        pm.addIntentFilterForActivity(b, f);
    }

    @Test
    public void startAndDeepLinks() throws Exception {
        browser();
        // An APK deep link is not loaded in the WebView: START loads instead, and the link is
        // handed to the browser package.
        MainActivity a = launch(APK);
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" PortalApp/1.0.31"));
        assertEquals(START, loaded(a));
        var out = next();
        assertEquals(APK, out.getDataString());
        assertEquals("com.browser", out.getPackage());
        // The same host and the www subdomain load as given; another host or plain http falls back
        // to START, and an .apk under a different path (a/app/p.apk) loads in the WebView like any
        // portal page.
        assertEquals(START + "chat/5", loaded(launch(START + "chat/5")));
        assertEquals("https://www.portal.example/x", loaded(launch("https://www.portal.example/x")));
        assertEquals(START, loaded(launch("https://other.example/chat/5")));
        assertEquals(START, loaded(launch("http://portal.example/x")));
        assertEquals(START + "a/app/p.apk", loaded(launch(START + "a/app/p.apk")));
        // When the activity is relaunched from recents, the old APK link is dropped: START loads
        // and no activity is started.
        assertEquals(START, loaded(build(view(APK).addFlags(FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get()));
        assertNull(next());
        // onNewIntent routes a new link by the same rules inside the running activity.
        a.onNewIntent(view(START + "chat/7"));
        assertEquals(START + "chat/7", loaded(a));
        MainActivity.browserLaunchedAt = 0;
        a.onNewIntent(view(APK));
        assertEquals(APK, next().getDataString());
    }

    @Test
    public void offlinePage() {
        // When the device is offline at creation, the offline page loads with net=0 and the portal
        // root URL-encoded in u.
        Device.online(false);
        MainActivity a = launch(null);
        assertEquals(OFF + "0&u=https%3A%2F%2Fportal.example%2F", loaded(a));
        Device.online(true);
        var c = client(a);
        // A main-frame error on the portal while online shows the offline page with net=1 and the
        // failed chat/5 URL as u.
        c.onReceivedError(a.webView, req(START + "chat/5", true), err());
        String off = OFF + "1&u=https%3A%2F%2Fportal.example%2Fchat%2F5";
        assertEquals(off, loaded(a));
        // Errors for a subresource or for another host leave the current page alone.
        c.onReceivedError(a.webView, req(START + "x.js", false), err());
        c.onReceivedError(a.webView, req("https://other.example/", true), err());
        assertEquals(off, loaded(a));
        var cm = a.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told that a network is available; the test idles
        // the looper before checking that the failed URL is loaded again.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(null);
        idle();
        assertEquals(START + "chat/5", loaded(a));
    }

    @Test
    public void outdatedWebView() {
        // The default user agent is shadow state; a Chrome major version of 109 counts as outdated
        // and leads to the bundled outdated page, which names the WebView package in p.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) Chrome/109.0.5414.117 Mobile");
        // With no current WebView package set, the page names com.google.android.webview.
        assertEquals(AS + "outdated.html?p=com.google.android.webview", loaded(launch(null)));
        var p = new PackageInfo();
        p.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(p);
        assertEquals(AS + "outdated.html?p=com.android.webview", loaded(launch(null)));
        // Chrome 120, and a user agent with no Chrome version at all, both pass and load START.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux) Chrome/120.0.1 Mobile");
        assertEquals(START, loaded(launch(null)));
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux)");
        assertEquals(START, loaded(launch(null)));
    }

    @Test
    public void bundledPages() throws Exception {
        MainActivity a = launch(null);
        var c = client(a);
        // Main-frame requests to the https asset origin are answered from the APK's assets, with a
        // MIME type taken from the file name.
        var r = c.shouldInterceptRequest(a.webView, req(AS + "offline.html", true));
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(a.getAssets().open("offline.html").readAllBytes(), r.getData().readAllBytes());
        // A temporary zip whose assets/i.svgz holds gzip data is added as an extra asset path by
        // reflection, so the svgz case can be read without shipping such a file.
        var apk = File.createTempFile("svgz", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/i.svgz"));
            GZIPOutputStream g = new GZIPOutputStream(z);
            g.write("<svg/>".getBytes());
            // finish() writes the gzip trailer without closing the zip stream; try-with-resources
            // closes that stream afterwards.
            g.finish();
        }
        a.getAssets().getClass().getMethod("addAssetPath", String.class).invoke(a.getAssets(), apk.getPath());
        // An svgz asset is served unzipped, as image/svg+xml.
        r = c.shouldInterceptRequest(a.webView, req(AS + "i.svgz", true));
        assertEquals("image/svg+xml", r.getMimeType());
        assertEquals("<svg/>", new String(r.getData().readAllBytes()));
        // A missing asset still gets a response, with null data; a plain http asset URL, or an
        // /assets/ path on the portal, gets null, so the WebView fetches it itself.
        assertNull(c.shouldInterceptRequest(a.webView, req(AS + "none.html", true)).getData());
        assertNull(c.shouldInterceptRequest(a.webView, req("http://appassets.androidplatform.net/assets/offline.html", true)));
        assertNull(c.shouldInterceptRequest(a.webView, req(START + "assets/offline.html", true)));
    }

    @Test
    public void linkRouting() throws Exception {
        browser();
        MainActivity a = launch(null);
        var c = client(a);
        // Portal, bundled, data, blob and about:blank URLs stay in the WebView (false) and start
        // nothing.
        for (String u : List.of(START + "x", AS + "offline.html", "data:text/html,x", "blob:" + START + "1", "about:blank")) {
            assertFalse(u, c.shouldOverrideUrlLoading(a.webView, req(u, true)));
        }
        assertNull(next());
        // A mailto link becomes an ACTION_SENDTO intent.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, req("mailto:a@b.example", true)));
        assertEquals(ACTION_SENDTO, next().getAction());
        // tel, tg, market and other https hosts leave the app as BROWSABLE VIEW intents that carry
        // the URL unchanged.
        for (String u : List.of("tel:123", "tg://resolve?domain=x", "market://details?id=x", "https://other.example/")) {
            assertTrue(c.shouldOverrideUrlLoading(a.webView, req(u, true)));
            var i = next();
            assertTrue(u, i.getAction().equals(ACTION_VIEW) && i.hasCategory(CATEGORY_BROWSABLE) && i.getDataString().equals(u));
        }
        // An ftp link is consumed, and no activity is started.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, req("ftp://x.example/", true)));
        assertNull(next());
        // The APK link and any download both go to the browser package.
        assertTrue(c.shouldOverrideUrlLoading(a.webView, req(APK, true)));
        assertEquals("com.browser", next().getPackage());
        shadowOf(a.webView).getDownloadListener().onDownloadStart(START + "f.pdf", "", "", "", 0);
        assertEquals("com.browser", next().getPackage());
        // From here on, a start with no matching activity throws in the shadow, and the activity
        // reports that with the no_app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        c.shouldOverrideUrlLoading(a.webView, req("tel:123", true));
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPress() {
        MainActivity a = launch(null);
        var c = client(a);
        var w = shadowOf(a.webView);
        // doUpdateVisitedHistory is how the activity learns the current URL; when there is
        // history, back calls goBack.
        w.setCanGoBack(true);
        c.doUpdateVisitedHistory(a.webView, START + "b", false);
        a.onBackPressed();
        assertEquals(1, w.getGoBackInvocations());
        // On the offline page with no history, back loads START instead of leaving the app.
        w.setCanGoBack(false);
        a.webView.loadUrl(OFF + "1");
        c.doUpdateVisitedHistory(a.webView, OFF + "1", false);
        a.onBackPressed();
        assertEquals(START, loaded(a));
        // At START with no history, back finishes the activity; goBack was called only the first
        // time.
        c.doUpdateVisitedHistory(a.webView, START, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(1, w.getGoBackInvocations());
    }

    /**
     * The root layout's background is a ColorDrawable set from the page colour.
     */
    static int bg(MainActivity a) { return ((ColorDrawable) a.rootLayout.getBackground()).getColor(); }

    @Test
    public void pageColour() {
        MainActivity a = launch(null);
        // The callback of the JavaScript evaluated at setup receives the page background as a CSS
        // colour string.
        var cb = shadowOf(a.webView).getLastEvaluatedJavascriptCallback();
        var bars = new WindowInsetsControllerCompat(a.getWindow(), a.getWindow().getDecorView());
        // A light, opaque colour paints the root and turns on light appearance, meaning dark
        // icons, for both bars.
        cb.onReceiveValue("rgb(250, 250, 250)");
        assertEquals(Color.rgb(250, 250, 250), bg(a));
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
        cb.onReceiveValue("rgb(20, 20, 20)");
        // A translucent rgba value and a null are ignored, so the root keeps rgb(20, 20, 20) and
        // both bars stay non-light.
        cb.onReceiveValue("rgba(250, 250, 250, 0.4)");
        cb.onReceiveValue(null);
        assertEquals(Color.rgb(20, 20, 20), bg(a));
        assertFalse(bars.isAppearanceLightStatusBars() || bars.isAppearanceLightNavigationBars());
    }

    /**
     * dispatchOnPreDraw returns true when a listener cancels the draw, so true means the splash
     * still holds the first frame.
     */
    static boolean held(MainActivity a) { return a.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw(); }

    @Test
    public void splashHold() {
        MainActivity a = launch(null);
        assertTrue(held(a));
        // Either a visible commit or a finished load of START releases the hold.
        client(a).onPageCommitVisible(a.webView, START);
        assertFalse(held(a));
        a = launch(null);
        client(a).onPageFinished(a.webView, START);
        assertFalse(held(a));
        a = launch(null);
        // Without either event, the hold lasts until createdAt plus 3000 ms: it is still held at
        // 2999 and released one millisecond later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.createdAt + 2999 - SystemClock.uptimeMillis()));
        assertTrue(held(a));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(held(a));
    }

    @Test
    public void edgeToEdgeAndInsets() {
        MainActivity a = launch(null);
        var w = a.getWindow();
        // The window draws behind transparent status and navigation bars and into cutouts on every
        // edge.
        assertFalse(w.decorFitsSystemWindows());
        assertEquals(0, w.getStatusBarColor() | w.getNavigationBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, w.getAttributes().layoutInDisplayCutoutMode);
        // The bars give top 24 and bottom 48, a cutout gives left 30, and the keyboard gives
        // bottom 300.
        var in = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        var r = a.rootLayout;
        // The root consumes the insets and pads by them: left 30, top 24, right 0, bottom 300, so
        // the keyboard's 300 replaces the bar's 48 rather than adding up to 348.
        assertTrue(ViewCompat.dispatchApplyWindowInsets(r, in).isConsumed());
        assertEquals(List.of(30, 24, 0, 300), List.of(r.getPaddingLeft(), r.getPaddingTop(), r.getPaddingRight(), r.getPaddingBottom()));
    }

    @Test
    public void rendererCrash() {
        var ctl = build(new Intent(ACTION_MAIN));
        MainActivity a = ctl.get();
        WebView w = a.webView;
        // Returning true tells the WebView that the crash is handled, so the app process is not
        // killed; the dead WebView is destroyed, detached and dropped from the field.
        assertTrue(client(a).onRenderProcessGone(w, null));
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertNull(w.getParent());
        assertNull(a.webView);
        // The activity is recreated on the looper; the controller then holds a new instance, which
        // loads START.
        idle();
        assertNotSame(a, ctl.get());
        assertEquals(START, loaded(ctl.get()));
    }

    @Test
    public void savedState() {
        var ctl = build(new Intent(ACTION_MAIN));
        // A history entry stands for the page being viewed; after recreate, the new activity loads
        // chat/5 rather than START.
        shadowOf(ctl.get().webView).pushEntryToHistory(START + "chat/5");
        ctl.recreate();
        assertEquals(START + "chat/5", loaded(ctl.get()));
    }

    @Test
    public void diagnosticsLogs() {
        MainActivity a = launch(null);
        var c = client(a);
        WebView w = a.webView;
        // Clears the lines logged by the launch itself, so that only the events below are
        // compared.
        ShadowLog.clear();
        c.onPageStarted(w, START, null);
        // Only portal main-frame events are logged under the tag Dusha: the asset page's start and
        // finish, the subresource error and the other host's error add nothing.
        c.onPageStarted(w, AS + "offline.html", null);
        c.onPageFinished(w, START);
        // The finished line is written only when the JavaScript result arrives, with that result
        // placed after nav.
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("transfer 300 body 100");
        c.onPageFinished(w, AS + "offline.html");
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        // The net value in each line follows Device.online at the moment of the event.
        Device.online(false);
        c.onReceivedError(w, req(START, true), err());
        var bad = new WebResourceResponse("text/html", null, 502, "Bad", null, null);
        c.onReceivedHttpError(w, req(START, true), bad);
        c.onReceivedHttpError(w, req(START + "x.js", false), bad);
        c.onReceivedHttpError(w, req("https://other.example/", true), bad);
        assertEquals(List.of("page: started net=1", "page: finished net=1 nav transfer 300 body 100",
                "page: error -2 net=0", "page: http 502 net=0"),
                ShadowLog.getLogsForTag("Dusha").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
