/*
 * Drives the notification pull path end to end under Robolectric. Cookies carry the session, and
 * StubServers' push server queues pushes and records requests. PullJob is started by hand, and
 * drain() waits on its executor and the main looper before assertions read NotificationManager,
 * JobScheduler and the "notify" preferences. The "acks" preference is compared as text with four
 * |-separated fields: a leading 1, the session, pending id:time pairs and ids of shown
 * notifications. setAcks seeds it, and inFlight pins a pull mid-request so a change can land
 * before its reply.
 */
package ru.fendafen.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.*;
import android.content.Intent;
import android.os.*;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import stubserver.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * API is the pull endpoint, and API + "/ack" counts acknowledgement requests. SITE is both the
     * cookie origin and the base that notification links resolve against.
     */
    static final String API = "/api/v1/push/app", SITE = "https://portal.example/";
    StubServers servers;
    PushServer push;
    Application app;
    NotificationManager nm;
    JobScheduler js;

    @Before
    public void setUp() {
        servers = StubServers.start();
        servers.reset();
        push = servers.push;
        // PullJob's generation, cardMode and foreground are static, so they are reset here to keep
        // one test's mode out of the next.
        PullJob.generation = 0;
        PullJob.cardMode = PullJob.foreground = false;
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        js = app.getSystemService(JobScheduler.class);
        Device.online(true);
        Device.threadSafeCookies();
    }

    void login(String sid) {
        // The cookie holds whatever token the push server issues for sid, so every pull is tied to
        // that server-side session.
        CookieManager.getInstance().setCookie(SITE, "access_token=" + push.login(sid));
    }

    void grant() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    }

    long post(String json) throws Exception {
        return push.post("s1", new JSONObject(json));
    }

    /**
     * Only the job id is set; every other argument is null, false or 0, which onStartJob and
     * onStopJob accept here.
     */
    static JobParameters params(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    /**
     * Waits up to 60 s for an empty task submitted to PullJob.EXEC, then idles the main looper, so
     * callbacks the pull posted back to the main thread have also run.
     */
    static void drain() throws Exception {
        PullJob.EXEC.submit(() -> { }).get(60, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Building the service through Robolectric gives it a shadow that records jobFinished; it is
     * started with 1801, the id the activity schedules.
     */
    PullJob runJob() throws Exception {
        PullJob job = Robolectric.buildService(PullJob.class).create().get();
        job.onStartJob(params(1801));
        drain();
        return job;
    }

    String acks() {
        return app.getSharedPreferences("notify", 0).getString("acks", null);
    }

    void setAcks(String v) {
        app.getSharedPreferences("notify", 0).edit().putString("acks", v).commit();
    }

    StatusBarNotification[] shown() {
        return nm.getActiveNotifications();
    }

    static ActivityController<MainActivity> launch(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static void pageFinished(MainActivity a) {
        shadowOf(a.webView).getWebViewClient().onPageFinished(a.webView, SITE);
    }

    // Holds the push server while the pull is in flight, so that change happens before the reply.
    void inFlight(Runnable start, Runnable change) throws Exception {
        // The loop scans every live thread's stack for a PushServer.answer frame, so change runs
        // only once the request has reached the server; after 30,000,000,000 ns (30 s) the test
        // fails.
        synchronized (push) {
            start.run();
            long end = System.nanoTime() + 30_000_000_000L;
            while (Thread.getAllStackTraces().values().stream()
                    .noneMatch(t -> Arrays.toString(t).contains("PushServer.answer"))) {
                assertTrue("the pull never reached the server", System.nanoTime() < end);
                Thread.yield();
            }
            change.run();
        }
        // drain runs only after the lock is released, letting the held reply complete and its
        // result be handled.
        drain();
    }

    @Test
    public void pageFinishedSchedulesPullOnceAndAsksOnce() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Before login, a finished page schedules nothing and asks for no permission.
        pageFinished(a);
        assertNull(js.getPendingJob(1801));
        assertNull(shadowOf(a).getLastRequestedPermission());
        login("s1");
        pageFinished(a);
        JobInfo job = js.getPendingJob(1801);
        assertEquals(PullJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // 900,000 ms is a 15-minute period.
        assertEquals(900_000, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        var asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Until permission is granted the site sees dkd_notif=off in the cookie; the grant result
        // switches it to on.
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("dkd_notif=off"));
        grant();
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertTrue(CookieManager.getInstance().getCookie(SITE).contains("dkd_notif=on"));
        // A second activity with permission denied must find the very same pending JobInfo and
        // make no request, so both happen once.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        MainActivity b = launch(new Intent(Intent.ACTION_MAIN)).get();
        pageFinished(b);
        assertSame(job, js.getPendingJob(1801));
        assertNull(shadowOf(b).getLastRequestedPermission());
    }

    @Test
    public void backgroundPullShowsAcksAndReportsReceiptsOnce() throws Exception {
        login("s1");
        grant();
        // This push has a title, a site-relative url and a tag. The next has only a body and a
        // protocol-relative url, which the later assertions show falls back to the app name and
        // SITE.
        post("{title:'T',body:'B',url:'/chat/5',tag:'c5'}");
        post("{body:'B2',url:'//x'}");
        PullJob job = runJob();
        assertTrue(shadowOf(job).getIsJobFinished() && !shadowOf(job).getIsRescheduleNeeded());
        JSONObject sent = push.bodies(API).get(0);
        assertEquals(PullJob.getDeviceId(app), sent.getString("device"));
        // The first pull reports nothing received.
        assertEquals("[]", sent.get("received").toString());
        assertNotNull(nm.getNotificationChannel("messages"));
        assertEquals(2, shown().length);
        assertEquals(List.of(1L, 2L), push.acked("s1"));
        // After showing, acks keeps the session with an empty pending list and the two 64-hex ids
        // of shown notifications, joined by a comma.
        assertTrue(acks().matches("1\\|s1\\|\\|[0-9a-f]{64},[0-9a-f]{64}"));
        String ids = acks().substring(6);
        // The tagged push is shown under tag c5. The untagged one is shown under its own id, the
        // second one after the comma at offset 64. Both use notification id 1.
        Notification n = shadowOf(nm).getNotification("c5", 1), m = shadowOf(nm).getNotification(ids.substring(65), 1);
        assertEquals("T", n.extras.getString(EXTRA_TITLE));
        assertEquals("B", n.extras.getString(EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SITE + "chat/5", tap.getDataString());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name), m.extras.getString(EXTRA_TITLE));
        assertEquals(SITE, shadowOf(m.contentIntent).getSavedIntent().getDataString());
        // The next pull reports both ids as a quoted JSON array and then clears them from acks,
        // while the notifications stay shown.
        runJob();
        assertEquals("[" + ids.replaceAll("(\\w+)", "\"$1\"") + "]", push.bodies(API).get(1).get("received").toString());
        assertEquals("1|s1||", acks());
        assertEquals(2, shown().length);
        // A 1,000,000-character body makes the job ask to be rescheduled.
        post("{body:'" + "x".repeat(1_000_000) + "'}");
        assertTrue(shadowOf(runJob()).getIsRescheduleNeeded());
    }

    @Test
    public void tapOpensPageInRunningOrNewActivity() throws Exception {
        login("s1");
        grant();
        post("{body:'B',url:'/chat/5'}");
        runJob();
        Intent tap = shadowOf(shown()[0].getNotification().contentIntent).getSavedIntent();
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        // A running activity loads the link through onNewIntent, and a freshly launched one loads
        // it from its launch intent.
        c.newIntent(tap);
        assertEquals(SITE + "chat/5", shadowOf(c.get().webView).getLastLoadedUrl());
        assertEquals(SITE + "chat/5", shadowOf(launch(tap).get().webView).getLastLoadedUrl());
    }

    @Test
    public void pullRules() throws Exception {
        long now = System.currentTimeMillis();
        String token = push.login("s1");
        // The token's last dot-separated part is replaced with x.
        CookieManager.getInstance().setCookie(SITE, "access_token=" + token.substring(0, token.lastIndexOf('.')) + ".x");
        setAcks("1|s1|5:" + now + "|" + "a".repeat(64));
        runJob();
        // With that token the stored session and pending ids are dropped and no ack request is
        // sent.
        assertEquals("1|||", acks());
        assertEquals(0, push.requests(API + "/ack"));
        login("s1");
        // Pending ids saved for s2 are discarded when the logged-in session is s1.
        setAcks("1|s2|7:" + now + "|");
        runJob();
        assertEquals("1|s1||", acks());
        // Entry 1 is stamped 172,900,000 ms ago, 100 s past 48 hours, and entries 2 to 702 are
        // stamped now. The run drops entry 1, sends 600 ids starting at 2 in three ack requests,
        // and leaves 602 onward pending.
        StringBuilder many = new StringBuilder("1|s1|1:" + (now - 172_900_000L));
        for (int m = 2; m <= 702; m++) many.append(',').append(m).append(':').append(now);
        setAcks(many + "|");
        runJob();
        assertEquals(3, push.requests(API + "/ack"));
        assertEquals(600, push.acked("s1").size());
        assertEquals(2L, (long) push.acked("s1").get(0));
        assertTrue(acks().startsWith("1|s1|602:"));
        // Without notification permission a pull shows nothing.
        post("{body:'B'}");
        runJob();
        assertEquals(0, shown().length);
        grant();
        // A messages channel at IMPORTANCE_NONE also keeps a push from showing.
        nm.createNotificationChannel(new NotificationChannel("messages", "m", NotificationManager.IMPORTANCE_NONE));
        post("{body:'B'}");
        runJob();
        assertEquals(0, shown().length);
    }

    @Test
    public void replyAfterLogoutSwitchStopOrModeChangeIsDropped() throws Exception {
        grant();
        PullJob[] job = new PullJob[1];
        JobParameters p = params(1801);
        // Each change runs while the pull waits on the server: logging out, switching to s2,
        // entering card mode and stopping the job.
        Runnable[] changes = {() -> CookieManager.getInstance().removeAllCookies(null), () -> login("s2"),
                () -> PullJob.cardMode = true, () -> job[0].onStopJob(p)};
        for (Runnable change : changes) {
            // Every round starts from a fresh server, cardMode off and one queued push, so each
            // change is tried alone.
            servers.reset();
            PullJob.cardMode = false;
            login("s1");
            post("{body:'B'}");
            job[0] = Robolectric.buildService(PullJob.class).create().get();
            inFlight(() -> job[0].onStartJob(p), change);
            assertEquals(0, shown().length);
            assertEquals(List.of(), push.acked("s1"));
        }
        // After onStopJob the job never reports itself finished.
        assertFalse(shadowOf(job[0]).getIsJobFinished());
    }

    @Test
    public void resumeInCardModePullsOnlyWithScreenOnAndUnlocked() throws Exception {
        login("s1");
        grant();
        PullJob.cardMode = true;
        // A notification tagged old is already shown; after the card-mode pull only tag t remains,
        // so the old one is removed.
        PullJob.showPush(app, new JSONObject("{tag:'old'}"));
        post("{body:'B',tag:'t'}");
        var power = shadowOf(app.getSystemService(PowerManager.class));
        var keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        // With the screen off, launching makes no pull request.
        power.setIsInteractive(false);
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        drain();
        assertEquals(0, push.requests(API));
        power.setIsInteractive(true);
        c.windowFocusChanged(true);
        drain();
        // The pull made on regaining focus tells the server it is returning.
        assertTrue(push.bodies(API).get(0).getBoolean("returning"));
        assertEquals("t", shown()[0].getTag());
        assertEquals(1, shown().length);
        c.pause();
        // A locked keyguard suppresses the resume pull; focus after unlocking makes the next
        // request.
        keyguard.setKeyguardLocked(true);
        c.resume();
        drain();
        assertEquals(1, push.requests(API));
        keyguard.setKeyguardLocked(false);
        c.windowFocusChanged(true);
        drain();
        assertEquals(2, push.requests(API));
        post("{body:'B',tag:'u'}");
        c.pause();
        // Pausing while the resume pull is held at the server leaves nothing shown.
        inFlight(c::resume, c::pause);
        assertEquals(0, shown().length);
    }

    @Test
    public void pushMessageWakesPull() throws Exception {
        login("s1");
        grant();
        post("{body:'B',tag:'t'}");
        Robolectric.buildService(WakeMessagingService.class).create().get().c();
        // The wake pull is scheduled under WakePullJob.DEFAULT_JOB_ID, apart from the periodic
        // job, and needs any network.
        JobInfo info = js.getPendingJob(WakePullJob.DEFAULT_JOB_ID);
        assertEquals(WakePullJob.class.getName(), info.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, info.getNetworkType());
        WakePullJob job = Robolectric.buildService(WakePullJob.class).create().get();
        // Started with the scheduled id, the job shows and acks the single push and reports itself
        // finished.
        job.onStartJob(params(info.getId()));
        drain();
        assertEquals("t", shown()[0].getTag());
        assertEquals(List.of(1L), push.acked("s1"));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void blockStateBroadcastsAreReceivedAndIgnored() throws Exception {
        grant();
        PullJob.showPush(app, new JSONObject("{tag:'t'}"));
        // acks is seeded with one pending entry to prove the broadcasts leave it untouched.
        setAcks("1|s1|5:1|");
        for (String action : new String[] {NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED,
                NotificationManager.ACTION_NOTIFICATION_CHANNEL_BLOCK_STATE_CHANGED}) {
            Intent i = new Intent(action).setPackage(app.getPackageName());
            // Both block-state actions resolve, for this package, to NotificationStateReceiver.
            assertEquals(NotificationStateReceiver.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(i, 0).get(0).activityInfo.name);
            app.sendBroadcast(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // After delivery the shown notification and acks are unchanged.
        assertEquals(1, shown().length);
        assertEquals("1|s1|5:1|", acks());
    }
}
