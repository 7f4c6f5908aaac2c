/*
 * Exercises the in-app updater through MainActivity, with StubServers' update host serving the
 * manifest and APK. settle() waits on updater.executor and the main looper, and results are read
 * from the latest alert dialog, toasts, started activities, updater.prefs and the cache's updates
 * folder. resume() forces a new check decision by rewriting checkedAt before a pause/resume cycle.
 * allow() sets the package manager's install-permission answer, which starts false in every test.
 */
package ru.fendafen.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * These bytes are served as the APK and compared byte for byte after download.
     */
    static final byte[] APK = "PK apk 132".getBytes();
    /**
     * URL and HASH build manifests apart from any published file; HASH is 64 hex characters, the
     * length of a SHA-256 digest in hex.
     */
    static final String URL = "https://updates.example/app/app.apk", HASH = "ab".repeat(32);
    StubServers servers;
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before
    public void setUp() {
        servers = StubServers.start();
        servers.reset();
        Device.online(true);
        Device.forgetFileRoots();
        allow(false);
    }

    void launch() throws Exception {
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        a = ctl.get();
        settle();
    }

    void settle() throws Exception {
        // Waits up to 120 s for an empty task on the updater's executor, then idles the main
        // looper so dialogs and toasts posted back appear.
        a.updater.executor.submit(() -> {}).get(120, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * checkedAt is written before the pause so onResume reads it; 0 makes the last check look long
     * past.
     */
    void resume(long checkedAt) throws Exception {
        a.updater.prefs.edit().putLong("checkedAt", checkedAt).apply();
        ctl.pause().resume();
        settle();
    }

    AlertDialog shown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Yields null once the latest dialog is dismissed, so a null result means no dialog is up.
        return d != null && d.isShowing() ? d : null;
    }

    String msg() {
        return shadowOf(shown()).getMessage().toString();
    }

    void ok() {
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void allow(boolean can) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(can);
    }

    File[] updates() {
        return new File(a.getCacheDir(), "updates").listFiles();
    }

    /**
     * Builds the JSON by plain concatenation with no escaping, so url and hash must not contain
     * quotes.
     */
    static String man(int code, String url, String hash) {
        return "{\"versionCode\":" + code + ",\"url\":\"" + url + "\",\"sha256\":\"" + hash + "\"}";
    }

    @Test
    public void offersAsksInstallPermissionAndInstallsOnReturn() throws Exception {
        servers.updates.publish("app-132", APK, 132, "1.0.32");
        launch();
        assertEquals(a.getString(R.string.update_available), msg());
        ok();
        // Accepting stores the offered version as pendingCode before asking for install
        // permission.
        assertEquals(132, a.updater.prefs.getInt("pendingCode", 0));
        assertEquals(a.getString(R.string.update_allow), msg());
        ok();
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The second OK opens the unknown-sources settings page for this package.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:ru.fendafen.app", settings.getDataString());
        allow(true);
        // checked just now: only the waiting update makes this resume check
        resume(System.currentTimeMillis());
        settle();
        // The loading dialog was shown and has already closed by the time the install starts.
        assertEquals(a.getString(R.string.update_loading), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shown());
        Intent install = shadowOf(a).getNextStartedActivity();
        File apk = updates()[0];
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The APK is handed over through a content URI under updates, typed as a package archive
        // with read permission granted.
        assertEquals("content://ru.fendafen.app.files/updates/" + apk.getName(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A started install clears pendingCode and the busy flag.
        assertFalse(a.updater.prefs.contains("pendingCode"));
        assertFalse(a.updater.busy);
    }

    @Test
    public void checksEverySixHoursAndOffersOnlyValidManifests() throws Exception {
        servers.updates.overrideManifest(man(132, URL, HASH));
        launch();
        long now = System.currentTimeMillis();
        // Launch records the check time, within a minute of now.
        assertEquals(now, a.updater.prefs.getLong("checkedAt", 0), 60000);
        shown().dismiss();
        // 21,000,000 ms is 5 h 50 min, under six hours; together these two resumes add exactly one
        // manifest request.
        resume(now - 21_000_000);
        resume(now + 3_600_000);
        assertEquals(2, servers.updates.requests("/app/android.json"));
        shown().dismiss();
        CountDownLatch gate = new CountDownLatch(1);
        // The gate blocks the executor, so both forced resumes happen while work is pending, yet
        // only one more request follows.
        a.updater.executor.submit(() -> gate.await(60, TimeUnit.SECONDS));
        for (int i = 0; i < 2; i++) {
            a.updater.prefs.edit().putLong("checkedAt", 0).apply();
            ctl.pause().resume();
        }
        gate.countDown();
        settle();
        assertEquals(3, servers.updates.requests("/app/android.json"));
        shown().dismiss();
        // big pads the valid manifest with spaces to exactly 16,384 characters; it is accepted,
        // while one character more is refused.
        String ok = man(132, URL, HASH), big = ok + " ".repeat(16384 - ok.length());
        // Refused: version code 131, another host, a 63-character hash, a hash ending in the
        // non-hex g, and an HTTP 500 reply.
        Object[][] cases = {{man(131, URL, HASH), false}, {man(132, "https://evil.example/app/a.apk", HASH), false},
                {man(132, URL, HASH.substring(1)), false}, {man(132, URL, HASH.substring(1) + "g"), false},
                {big, true}, {big + " ", false}, {null, false}};
        for (int i = 0; i < cases.length; i++) {
            Object[] c = cases[i];
            if (c[0] == null) servers.updates.failWith(500);
            else servers.updates.overrideManifest((String) c[0]);
            resume(0);
            assertEquals("case " + i, c[1], shown() != null);
            assertFalse(a.updater.busy);
            if (shown() != null) shown().dismiss();
        }
    }

    @Test
    public void failedOrCancelledDownloadsInstallNothing() throws Exception {
        servers.updates.publish("app", APK, 132, "x");
        launch();
        ok();
        // With activity checks on, the settings intent cannot start, so the offer is dropped,
        // pendingCode is cleared and update_failed is toasted.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ok();
        assertFalse(a.updater.prefs.contains("pendingCode"));
        assertEquals(a.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        allow(true);
        resume(0);
        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds the download so the loading dialog can be cancelled first; no file is
        // left behind.
        a.updater.executor.submit(() -> gate.await(60, TimeUnit.SECONDS));
        ok();
        assertTrue(shadowOf(shown()).isCancelable());
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        settle();
        assertEquals(0, updates().length);
        // Downloads for this HASH manifest and for a 157,286,401-byte file (150 MiB plus one byte)
        // follow; the test ends with three toasts in all, no install started, no files and the
        // updater idle.
        servers.updates.overrideManifest(man(132, URL, HASH));
        resume(0);
        ok();
        settle();
        servers.updates.overrideManifest(null);
        servers.updates.publish("big", new byte[157286401], 132, "x");
        resume(0);
        ok();
        settle();
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(0, updates().length);
        assertFalse(a.updater.busy);
    }

    @Test
    public void newUpdaterEmptiesUpdatesAndDestroyStopsIt() throws Exception {
        // The file is dated one second back so it predates the launch, which deletes it.
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/update-131.apk");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 1000));
        servers.updates.publish("app", APK, 132, "x");
        launch();
        assertFalse(old.exists());
        AlertDialog d = shown();
        // Destroying the activity closes its dialog and shuts down the updater's executor.
        ctl.pause().stop().destroy();
        assertFalse(d.isShowing());
        assertTrue(a.updater.executor.isShutdown());
    }
}
