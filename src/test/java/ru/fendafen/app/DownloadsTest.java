/*
 * Robolectric tests for how MainActivity handles WebView downloads. An ordinary file opens as a
 * browsable VIEW intent, and an APK link goes to a browser other than the app. Downloading the APK
 * again right after that browser launch falls back to DownloadManager. launch marks the network
 * online, resets browserLaunchedAt and registers fake browsers before building the activity. The
 * helpers read the next started activity, the "Dusha" log, the latest toast and the receivers
 * registered for ACTION_DOWNLOAD_COMPLETE.
 */
package ru.fendafen.app;

import static android.app.DownloadManager.*;
import static android.content.Intent.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * The upper-case .APK suffix is still handled as an APK link in the tests below.
     */
    static final String APK = "https://portal.example/app/Portal.APK";
    ActivityController<MainActivity> ctl;
    MainActivity a;
    DownloadManager dm;

    void launch(String... pkgs) {
        Device.online(true);
        // Resetting the static timestamp keeps a browser launch from an earlier test from counting
        // as recent.
        MainActivity.browserLaunchedAt = 0;
        for (String p : pkgs) {
            ResolveInfo r = new ResolveInfo();
            r.activityInfo = new ActivityInfo();
            r.activityInfo.packageName = p;
            r.activityInfo.name = "B";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(ACTION_VIEW, Uri.parse("https://")).addCategory(CATEGORY_BROWSABLE), r);
        }
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(ACTION_MAIN)).setup();
        a = ctl.get();
        dm = a.getSystemService(DownloadManager.class);
    }

    void download(String url) {
        shadowOf(a.webView).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 9);
    }

    String browser() {
        return shadowOf(a).getNextStartedActivity().getPackage();
    }

    List<String> log() {
        return ShadowLog.getLogsForTag("Dusha").stream().map(l -> l.msg).toList();
    }

    int receivers() {
        return shadowOf(a.getApplication()).getReceiversForIntent(new Intent(ACTION_DOWNLOAD_COMPLETE)).size();
    }

    void toast(int res) {
        assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast());
    }

    void complete(long id) {
        a.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageDownloadGoesOutWithUrlOnly() {
        launch();
        download("https://cdn.example/a.pdf");
        assertEquals(new Intent(ACTION_VIEW, Uri.parse("https://cdn.example/a.pdf")).addCategory(CATEGORY_BROWSABLE).toUri(0),
                shadowOf(a).getNextStartedActivity().toUri(0));
    }

    @Test
    public void apkLinkGoesToFirstOtherBrowser() {
        // The app's own package is listed first, to show that it is skipped when choosing a
        // browser.
        launch("ru.fendafen.app", "org.one", "org.two");
        download(APK);
        assertEquals(Uri.parse(APK), shadowOf(a).peekNextStartedActivity().getData());
        assertEquals("org.one", browser());
        assertTrue(log().contains("outside: browser org.one"));
        // The launch time is recorded as uptime, the clock the quick-return rule compares against.
        assertEquals(SystemClock.uptimeMillis(), MainActivity.browserLaunchedAt);
    }

    @Test
    public void quickReturnFallsBackToDownloadManagerOnce() throws Exception {
        launch("org.one");
        File f = new File(a.getExternalFilesDir("Download"), "Portal.APK");
        f.createNewFile();
        long old = dm.enqueue(new Request(Uri.parse(APK)));
        var prefs = a.getSharedPreferences("downloads", 0);
        // A leftover request id and file under the same name check that the fallback removes both
        // before enqueuing a new request.
        prefs.edit().putLong("Portal.APK", old).commit();
        download(APK);
        assertEquals("org.one", browser());
        // No clock advance has happened, so this counts as a quick return: no browser is started
        // and the download is enqueued instead.
        download(APK);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(dm).getRequest(old));
        assertFalse(f.exists());
        var r = shadowOf(shadowOf(dm).getRequest(prefs.getLong("Portal.APK", -1)));
        assertEquals(a.getString(R.string.app_name), r.getTitle());
        assertEquals("application/vnd.android.package-archive", r.getMimeType());
        assertEquals(Uri.fromFile(f), r.getDestination());
        toast(R.string.apk_downloading);
        assertEquals(1, receivers());
        // A third attempt goes to the browser again, so the fallback happens only once.
        download(APK);
        assertEquals("org.one", browser());
    }

    @Test
    public void browserChoiceRules() {
        launch("org.one", "org.two");
        IntentFilter web = new IntentFilter(ACTION_VIEW);
        web.addCategory(CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        // A preferred https handler wins over list order.
        a.getPackageManager().addPreferredActivity(web, 0, null, new ComponentName("org.two", "B"));
        download(APK);
        assertEquals("org.two", browser());
        // After 20 seconds the next download is no longer a quick return, so it goes to the
        // browser again and DownloadManager is never used.
        shadowOf(Looper.getMainLooper()).idleFor(20, SECONDS);
        download(APK);
        assertEquals("org.two", browser());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void noBrowserApkToDownloadManager() {
        launch();
        // This .apk link lies outside the /app/ path that APK uses; with no browser it only shows
        // no_app, while APK itself is enqueued.
        download("https://portal.example/x/app/p.apk");
        assertEquals(0, shadowOf(dm).getRequestCount());
        toast(R.string.no_app);
        download(APK);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ((ShadowContextImpl) Shadow.extract(a.getBaseContext())).removeSystemService("download");
        download(APK);
        toast(R.string.no_app);
    }

    @Test
    public void completionReadsItsOwnRowOnce() {
        launch();
        // Each enqueued APK registers its own completion receiver, giving three.
        for (String n : new String[] {"a", "b", "c"}) download("https://portal.example/app/" + n + ".apk");
        assertEquals(3, receivers());
        // An id that was never enqueued leaves all receivers in place.
        complete(9);
        assertEquals(3, receivers());
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(STATUS_SUCCESSFUL);
        shadowOf(shadowOf(dm).getRequest(1)).setStatus(STATUS_FAILED);
        complete(0);
        assertTrue(log().contains("download: done"));
        complete(1);
        // 16 is DownloadManager.STATUS_FAILED, logged with its reason before the apk_failed toast.
        assertTrue(log().contains("download: status 16 reason 0"));
        toast(R.string.apk_failed);
        // A removed row gives no query result, so completion logs nothing but still unregisters
        // the last receiver.
        dm.remove(2);
        int n = log().size();
        complete(2);
        assertEquals(n, log().size());
        assertEquals(0, receivers());
        download(APK);
        // Destroying the activity unregisters the receiver for the download still running.
        ctl.pause().stop().destroy();
        assertEquals(0, receivers());
    }
}
