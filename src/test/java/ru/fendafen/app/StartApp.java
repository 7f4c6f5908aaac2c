/*
 * Reads the link, login and update system properties, prepares StubServers to match, and builds
 * MainActivity from either a launcher or a VIEW intent. It then settles the activity by firing the
 * page-finished callback by hand, waiting on the updater's executor and idling the main looper.
 * Only after that does it print what the WebView shadow, the root layout's background,
 * JobScheduler and the latest alert dialog report.
 */
package ru.fendafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServers;

/**
 * The start, not a test: launches MainActivity as the launcher does (or with -Dlink=URL as a deep
 * link arrives), with the stand-in servers answering for the site and the update host, and prints
 * what it shows. -Dlogin=SID signs in as the site would; -Dupdate.apk=FILE publishes an update.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServers servers = StubServers.start();
        String apk = System.getProperty("update.apk");
        if (apk != null) {
            // The update name is the file name with a trailing .apk removed, in any letter case;
            // the version code comes from -Dupdate.code and defaults to 132.
            servers.updates.publish(new File(apk).getName().replaceFirst("(?i)\\.apk$", ""),
                    Files.readAllBytes(new File(apk).toPath()), Integer.getInteger("update.code", 132), "");
        }
        String sid = System.getProperty("login");
        if (sid != null) {
            // Only the cookie is set; its token comes from the push server's login for that sid.
            CookieManager.getInstance().setCookie("https://portal.example/", "access_token=" + servers.push.login(sid));
        }
        Device.online(true);
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        // The web engine's part: the page finished loading.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, loaded);
        // Waits up to 60 s for an empty task on the updater's executor, then idles the main looper
        // so a dialog the check posted is shown before printing.
        activity.updater.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("loaded: " + loaded);
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        // Prints eight hex digits, alpha first, and relies on the background being a
        // ColorDrawable.
        System.out.printf("background: #%08X%n", ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            // Periodic jobs also print their interval in whole minutes, e.g. 900000 ms prints as
            // 15 min.
            System.out.println("job: " + job.getId() + " " + job.getService().getShortClassName()
                    + (job.isPeriodic() ? " every " + job.getIntervalMillis() / 60000 + " min" : ""));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog counts only while it is still showing; otherwise "none offered" is printed.
        System.out.println("update: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage() : "none offered"));
    }
}
