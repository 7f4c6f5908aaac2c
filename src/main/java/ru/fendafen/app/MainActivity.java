/*
 * Hosts one full-screen WebView that shows the site and uses bundled asset pages when the network
 * is down or the system WebView is too old. onCreate sets up the splash screen, edge-to-edge
 * drawing, result launchers, back handling, the network callback and the WebView, then picks the
 * first page from saved state, the launch intent or the default site root. Outbound links go
 * through openExternalUrl and openInBrowser. An APK link goes to a browser, or to DownloadManager
 * through downloadApk when the browser hands it back within 20 seconds. Lifecycle callbacks bump
 * PullJob.generation and toggle PullJob.foreground, which runPendingPull and the background job
 * share, and onResume also starts throttled update checks.
 */
package ru.fendafen.app;

import activity.ComponentActivity;
import activity.EdgeToEdgeApi28;
import activity.EdgeToEdgeApi29;
import activity.EdgeToEdgeApi30;
import activity.EdgeToEdgeImpl;
import activity.EnabledCallbackRef;
import activity.OnBackPressedCancellable;
import activity.OnBackPressedDispatcher;
import activity.SystemBarStyle;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import app.update.ActivityDispatch;
import app.update.AppChromeClient;
import app.update.AppWebViewClient;
import app.update.BackHandler;
import app.update.DeferredNotifyTask;
import app.update.DownloadCompleteReceiver;
import app.update.DownloadStartListener;
import app.update.FetchUpdateTask;
import app.update.NetworkAvailabilityCallback;
import app.update.PageCallback;
import app.update.SplashScreenImpl;
import app.update.Updater;

import assets.AssetHost;

import contract.ResultContract;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lifecycle.LifecycleOwner;
import lifecycle.LifecycleState;

import paths.PathHandlerEntry;

import result.PullRunnable;
import result.ResultLauncher;

import routes.PathRoute;

import splash.SplashScreenImpl31;

import support.InsetsHandler;

public class MainActivity extends ComponentActivity {

    // Set when an APK link was handed to a browser; a quick return falls back to the download manager.
    public static long browserLaunchedAt;
    /**
     * matches() tests the whole path, so it must be exactly one segment under /app/ ending in .apk
     * in any case: "/app/x.APK" matches, while "/app/a/b.apk" and "/app/x.apk/y" do not.
     */
    public static final Pattern apkPathPattern = Pattern.compile("/app/[^/]+\\.apk", Pattern.CASE_INSENSITIVE);
    /**
     * Captures three integer channels and an optional alpha, the form getComputedStyle returns:
     * "rgba(10, 20, 30, 0.5)" gives groups 10, 20, 30 and 0.5, while "rgb(1, 2, 3)" leaves group 4
     * null.
     */
    public static final Pattern rgbaPattern = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)(?:,\\s*([\\d.]+))?\\)");
    public String lastUrl;
    public boolean contentReady;
    /**
     * Taken from the uptime clock right after super.onCreate, so it compares with other
     * SystemClock.uptimeMillis values and not with wall-clock time.
     */
    public long createdAt;
    /**
     * Pending WebView file-chooser callback; openFileChooser does nothing while it is null, and
     * onDestroy answers it with null so the page's file input is not left waiting.
     */
    public ValueCallback fileCallback;
    public WebChromeClient.FileChooserParams chooserParams;
    public Uri photoUri;
    public File photoFile;
    /**
     * A WebView media request still unanswered; onDestroy denies it if it is set.
     */
    public PermissionRequest pendingPermission;
    /**
     * The four launchers are registered in onCreate, before the activity starts, as
     * registerForActivityResult requires.
     */
    public ResultLauncher chooserLauncher;
    public ResultLauncher permissionLauncher;
    public ResultLauncher mediaPermissionsLauncher;
    public ResultLauncher notificationLauncher;
    /**
     * Set on every resume and cleared only when runPendingPull actually dispatches work, so a pull
     * held back by a locked screen is retried on the next focus gain.
     */
    public boolean pullPending;
    public FrameLayout rootLayout;
    public WebView webView;
    public AssetHost assetLoader;
    public Updater updater;
    /**
     * True only when the WebView state came back from the saved bundle, in which case no start
     * page is loaded.
     */
    public boolean restored;
    /**
     * Set to null when registering the default network callback throws; isNetworkAvailable then
     * reports a network, and onDestroy skips the unregister.
     */
    public ConnectivityManager connectivityManager;
    /**
     * Main-looper handler; onDestroy removes every callback and message posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onPause removes this runnable from the handler, so nothing posted for a pull runs while
     * paused.
     */
    public final PullRunnable pullRunnable = new PullRunnable(7, this);
    public final NetworkAvailabilityCallback networkCallback = new NetworkAvailabilityCallback(this);
    public final BackHandler backCallback = new BackHandler(0, this);
    /**
     * Every DownloadCompleteReceiver that downloadApk registers is kept here so onDestroy can
     * unregister it.
     */
    public final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();

    /**
     * Schedules the periodic PullJob, asks once for notification permission on Android 13 and
     * later, then writes the notification cookie; notificationLauncher must already be registered,
     * so call it only after onCreate.
     */
    public static void startBackgroundPull(MainActivity activity) {
        // Loads PullJob before the job is scheduled.
        ExecutorService executor = PullJob.EXEC;
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // Job id 1801 is scheduled only when no job with that id is pending, so repeated calls
        // keep the existing schedule; the period of 900,000 ms is 15 minutes, and setPersisted
        // keeps the job across reboots.
        if (scheduler != null && scheduler.getPendingJob(1801) == null) {
            scheduler.schedule(new JobInfo.Builder(1801, new ComponentName(activity, PullJob.class))
                    .setPeriodic(900_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build());
        }
        // On 13+ ask for notification permission once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED
                && !activity.getPreferences(MODE_PRIVATE).getBoolean("notifAsked", false)) {
            // The flag is written before launching, so the prompt is shown at most once even if
            // the user dismisses it.
            activity.getPreferences(MODE_PRIVATE).edit().putBoolean("notifAsked", true).apply();
            activity.notificationLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
        // Reflects the permission state at this moment; the answer to the request arrives later
        // through the notificationLauncher callback.
        activity.syncNotificationCookie();
    }

    public static boolean acceptsImageTypes(WebChromeClient.FileChooserParams params) {
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes != null && acceptTypes.length != 0) {
            for (String type : acceptTypes) {
                if (type == null || type.isEmpty() || type.startsWith("image/") || type.equals("*/*")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Deletes entries whose lastModified is at least maxAgeMs old; with a 24-hour limit, a file
     * touched 25 hours ago goes. It is not recursive, and a missing directory makes listFiles
     * return null, so nothing happens.
     */
    public static void deleteOldFiles(File dir, long maxAgeMs) {
        File[] files = dir.listFiles();
        if (files != null) {
            long now = System.currentTimeMillis();
            for (File file : files) {
                if (now - file.lastModified() >= maxAgeMs) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The site check runs first, so only an https link on one of the two site hosts whose path
     * matches apkPathPattern counts as an APK link.
     */
    public static boolean isApkUrl(Uri uri) {
        return isSiteUrl(uri) && uri.getPath() != null && apkPathPattern.matcher(uri.getPath()).matches();
    }

    /**
     * Recognises the fixed https host on which WebView asset pages such as offline.html and
     * outdated.html are served.
     */
    public static boolean isAppAssetsUrl(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost());
    }

    /**
     * The host is lowercased before comparing, so mixed-case hosts match; http links and any other
     * subdomain are rejected.
     */
    public static boolean isSiteUrl(Uri uri) {
        if (uri != null && "https".equals(uri.getScheme()) && uri.getHost() != null) {
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            return host.equals("portal.example") || host.equals("www.portal.example");
        }
        return false;
    }

    /**
     * Starts a DownloadManager download of the APK into the app's external Downloads folder and
     * returns false if the service is missing or throws. Downloads are tracked by file name in the
     * "downloads" preferences, so a new request for the same name cancels the earlier one first.
     */
    public final boolean downloadApk(Uri apkUri) {
        try {
            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (manager != null) {
                String name = apkUri.getLastPathSegment();
                SharedPreferences prefs = getSharedPreferences("downloads", MODE_PRIVATE);
                // -1 is the default for a name never downloaded, so only a recorded id is removed.
                long previousId = prefs.getLong(name, -1L);
                if (previousId >= 0L) {
                    manager.remove(previousId);
                }
                // getExternalFilesDir returns null when shared storage is unavailable; the
                // stale-file delete is then skipped.
                File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File file;
                if (dir == null) {
                    file = null;
                } else {
                    file = new File(dir, name);
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
                // The destination uses the same name that was just cleared, so the new download
                // takes the place of the previous copy.
                final long id = manager.enqueue(new DownloadManager.Request(apkUri)
                        .setMimeType("application/vnd.android.package-archive")
                        .setTitle(getString(R.string.app_name))
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name));
                // Recorded so the next download of the same file name can cancel this one.
                prefs.edit().putLong(name, id).apply();
                // The receiver is given this download's id and the manager to handle its
                // completion.
                final DownloadCompleteReceiver receiver = new DownloadCompleteReceiver(this, id, manager);
                IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
                // The receiver export flag constants exist from API 33; older releases take 0
                // here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(receiver, filter, null, null, RECEIVER_EXPORTED);
                } else {
                    registerReceiver(receiver, filter, null, null, 0);
                }
                receivers.add(receiver);
                Toast.makeText(this, R.string.apk_downloading, Toast.LENGTH_LONG).show();
                return true;
            }
        } catch (RuntimeException ignored) {
            // DownloadManager can be disabled by a managed profile or device policy.
        }
        return false;
    }

    /**
     * Grants only video and audio capture, and only when the app already holds the matching CAMERA
     * or RECORD_AUDIO permission; other resources are dropped. A request for camera and microphone
     * with only CAMERA held is granted video alone. This method never asks for runtime permissions
     * itself.
     */
    public final boolean handlePermissionRequest(PermissionRequest request) {
        ArrayList<String> grantable = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                    == PackageManager.PERMISSION_GRANTED) {
                grantable.add(resource);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO")
                    == PackageManager.PERMISSION_GRANTED) {
                grantable.add(resource);
            }
        }
        // With nothing grantable, the whole request is denied and false tells the caller it was
        // refused.
        if (grantable.isEmpty()) {
            request.deny();
            return false;
        }
        request.grant(grantable.toArray(new String[0]));
        return true;
    }

    /**
     * Reports a network when connectivityManager is null, so loadPage still tries online; an
     * active network without the INTERNET capability, or no active network, gives false.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager manager = this.connectivityManager;
        if (manager == null) {
            return true;
        }
        final Network network = manager.getActiveNetwork();
        final NetworkCapabilities caps = network == null
                ? null : connectivityManager.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        int sdk = Build.VERSION.SDK_INT;
        SplashScreenImpl splashScreen;
        if (sdk >= Build.VERSION_CODES.S) {
            splashScreen = new SplashScreenImpl31(this);
        } else {
            splashScreen = new SplashScreenImpl(this);
        }
        // The splash screen is installed before super.onCreate, the order the splash API requires.
        splashScreen.install();
        super.onCreate(savedInstanceState);
        createdAt = SystemClock.uptimeMillis();
        splashScreen.setKeepOnScreenCondition(new ActivityDispatch(this, 0));

        // Draw the layout behind the system bars.
        SystemBarStyle statusBarStyle = new SystemBarStyle();
        SystemBarStyle navigationBarStyle = new SystemBarStyle();
        View decorView = getWindow().getDecorView();
        EdgeToEdgeImpl edgeToEdge;
        // The edge-to-edge implementation is picked by API level: 30 and up, 29, 28, then the base
        // version for anything older.
        if (sdk >= Build.VERSION_CODES.R) {
            edgeToEdge = new EdgeToEdgeApi30();
        } else if (sdk >= Build.VERSION_CODES.Q) {
            edgeToEdge = new EdgeToEdgeApi29();
        } else if (sdk >= Build.VERSION_CODES.P) {
            edgeToEdge = new EdgeToEdgeApi28();
        } else {
            edgeToEdge = new EdgeToEdgeImpl();
        }
        edgeToEdge.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, true, true);
        edgeToEdge.adjustLayoutInDisplayCutoutMode(getWindow());

        // All four launchers must be registered during onCreate; registering after the activity
        // has started throws.
        chooserLauncher = registerForActivityResult(new ResultContract(2), new ActivityDispatch(this, 1));
        permissionLauncher = registerForActivityResult(new ResultContract(1), new ActivityDispatch(this, 2));
        notificationLauncher = registerForActivityResult(new ResultContract(1), new ActivityDispatch(this, 3));
        mediaPermissionsLauncher = registerForActivityResult(new ResultContract(0), new ActivityDispatch(this, 4));

        // Attach the back callback to this activity's lifecycle.
        OnBackPressedDispatcher dispatcher = backDispatcher.getValue();
        BackHandler callback = backCallback;
        LifecycleOwner lifecycleOwner = this.lifecycleRegistry;
        // As OnBackPressedDispatcher.addCallback does, nothing is registered once the lifecycle is
        // destroyed. The callback keeps its cancellable so it can be removed later, and the stored
        // reference lets it make the dispatcher recompute enabled callbacks.
        if (lifecycleOwner.state != LifecycleState.DESTROYED) {
            OnBackPressedCancellable cancellable = new OnBackPressedCancellable(dispatcher, lifecycleOwner, callback);
            callback.listeners.add(cancellable);
            dispatcher.updateEnabledCallbacks();
            callback.backCallback = new EnabledCallbackRef(0, dispatcher, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, 0, 0);
        }

        rootLayout = new FrameLayout(this);
        // The night color sits behind the WebView, which uses the same color, so no other color
        // shows before the first paint.
        rootLayout.setBackgroundColor(getColor(R.color.night));
        setContentView(rootLayout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new InsetsHandler(15));

        // Loader for the bundled asset pages.
        ArrayList<PathHandlerEntry> entries = new ArrayList<>();
        // One AssetHost path handler is wrapped in a PathRoute and the routes are handed to the
        // loader that serves bundled pages.
        entries.add(new PathHandlerEntry(new AssetHost(this)));
        ArrayList<PathRoute> matchers = new ArrayList<>();
        for (PathHandlerEntry entry : entries) {
            matchers.add(new PathRoute(entry.handler));
        }
        assetLoader = new AssetHost(9, matchers);
        // Camera photos from openFileChooser older than 86,400,000 ms (24 hours) are removed on
        // every create.
        deleteOldFiles(new File(getCacheDir(), "camera"), 24L * 60 * 60 * 1000);
        updater = new Updater(this);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        String outdated = null;
        PackageInfo webViewPackage = null;
        try {
            // Registration can throw, for example when the process holds too many network
            // callbacks; the manager is then dropped, and code that reads it falls back.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            connectivityManager = null;
        }

        webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.night));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // JavaScript and DOM storage are on; file access, mixed content, popups, automatic windows
        // and geolocation are off, and the app token is appended to the default user agent.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setGeolocationEnabled(false);
        s.setUserAgentString(s.getUserAgentString() + " PortalApp/1.0.31");
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView; the site's own cookies, including the
        // notification cookie, are accepted.
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        WebView.setWebContentsDebuggingEnabled(false);

        webView.setDownloadListener(new DownloadStartListener(this));
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppChromeClient(this));

        // restoreState returns null when the bundle holds no usable state, and the fresh-start
        // path then runs.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            restored = true;
        } else {
            final Intent intent = getIntent();
            final Uri incoming;
            if (intent == null) {
                incoming = null;
            } else {
                incoming = intent.getData();
            }
            // The site root is the default; a site link from the intent replaces it, while an APK
            // link is opened outside and the default page still loads.
            String start = "https://portal.example/";
            if (isApkUrl(incoming)) {
                // When the activity is relaunched from recents, the old intent comes back, so the
                // APK link is not opened a second time.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    openInBrowser(incoming);
                }
            } else if (isSiteUrl(incoming)) {
                start = incoming.toString();
            }
            // A system WebView older than Chrome 111 gets an instruction page naming its provider package.
            final Matcher uaMatcher = Pattern.compile("Chrome/(\\d+)")
                    .matcher(WebSettings.getDefaultUserAgent(this));
            // Reads the major version from the default user agent: "Chrome/109.0…" gives 109,
            // which is below 111 and leads to the outdated page; a user agent without a Chrome/
            // token skips the check.
            if (uaMatcher.find() && Integer.parseInt(uaMatcher.group(1)) < 111) {
                // getCurrentWebViewPackage can return null, so the provider name is then read by
                // reflection from WebViewUpdateService and looked up in the PackageManager.
                PackageInfo currentPackage = WebView.getCurrentWebViewPackage();
                if (currentPackage != null) {
                    webViewPackage = currentPackage;
                } else {
                    String providerName = null;
                    try {
                        providerName = (String) Class.forName("android.webkit.WebViewUpdateService")
                                .getMethod("getCurrentWebViewPackageName", (Class<?>[]) null)
                                .invoke(null, (Object[]) null);
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
                    }
                    if (providerName != null) {
                        PackageManager packageManager = getPackageManager();
                        try {
                            webViewPackage = packageManager.getPackageInfo(providerName, 0);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }
                // When no provider package is found, a fixed WebView package name is passed to the
                // page instead.
                outdated = webViewPackage != null ? webViewPackage.packageName : "com.google.android.webview";
            }
            if (outdated != null) {
                // The package name is URL-encoded into the p query parameter of the bundled
                // outdated page.
                webView.loadUrl("https://appassets.androidplatform.net/assets/outdated.html?p=" + Uri.encode(outdated));
            } else {
                loadPage(start);
            }
        }
    }

    /**
     * Releases everything onCreate and later calls set up: the network callback, handler posts,
     * download receivers, any pending file chooser or permission request, the updater's work and
     * dialog, and finally the WebView.
     */
    @Override
    public final void onDestroy() {
        ConnectivityManager manager = this.connectivityManager;
        if (manager != null) {
            try {
                manager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        handler.removeCallbacksAndMessages(null);
        // The loop runs over a copy, so removing from receivers inside it does not throw
        // ConcurrentModificationException; a receiver already gone from the list is skipped.
        for (BroadcastReceiver receiver : new ArrayList<>(receivers)) {
            if (!receivers.remove(receiver)) {
                continue;
            }
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        ValueCallback callback = fileCallback;
        if (callback != null) {
            callback.onReceiveValue(null);
        }
        PermissionRequest request = pendingPermission;
        if (request != null) {
            request.deny();
        }
        Updater appUpdater = this.updater;
        // Pending updater posts are dropped first so none can show a dialog after it is dismissed;
        // shutdownNow then interrupts a running fetch.
        appUpdater.mainHandler.removeCallbacksAndMessages(null);
        Dialog dialog = appUpdater.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        appUpdater.progressDialog = null;
        appUpdater.executor.shutdownNow();
        WebView view = webView;
        if (view != null) {
            // The WebView is detached from the layout before destroy and then nulled, so the null
            // checks in other methods see it as gone.
            rootLayout.removeView(view);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final Uri link = intent.getData();
        // Unlike onCreate, an APK link arriving here is always opened outside, with no check for a
        // relaunch from recents.
        if (isApkUrl(link)) {
            openInBrowser(link);
            return;
        }
        // Links that are neither APK nor site links are ignored here.
        if (webView != null && isSiteUrl(link)) {
            // A deep link into our own site opens in the already-running web view.
            loadPage(link.toString());
        }
    }

    @Override
    public final void onPause() {
        // Bumping the generation means any task that captured the previous value sees a different
        // one; foreground is cleared so runPendingPull dispatches nothing until the next resume.
        PullJob.generation += 1L;
        PullJob.foreground = false;
        handler.removeCallbacks(pullRunnable);
        if (webView != null) {
            webView.onPause();
        }
        // Cookies held in memory are written to storage before the app may be killed in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The generation is bumped again and a pull is marked pending, then attempted at once; if
        // the screen is off or locked, onWindowFocusChanged retries it.
        PullJob.generation += 1L;
        PullJob.foreground = true;
        pullPending = true;
        runPendingPull();
        syncNotificationCookie();
        if (webView != null) {
            webView.onResume();
        }
        Updater appUpdater = this.updater;
        SharedPreferences prefs = appUpdater.prefs;
        // Skipped while an update fetch is already running; busy is set before the task is queued
        // so a quick second resume cannot start another.
        if (!appUpdater.busy) {
            // An update waiting for install permission is rechecked at once, otherwise every six hours.
            boolean installPending = false;
            // A stored pendingCode above 131 counts as pending only once the app may request
            // package installs, which bypasses the six-hour wait.
            if (prefs.getInt("pendingCode", 0) > 131 && appUpdater.activity.getPackageManager().canRequestPackageInstalls()) {
                installPending = true;
            }
            long now = System.currentTimeMillis();
            long checkedAt = prefs.getLong("checkedAt", 0L);
            // now < checkedAt catches a clock set backwards; otherwise, with checkedAt at 10:00
            // and now at 15:00, 5 hours is under 21,600,000 ms and no fetch starts. The time is
            // saved before the fetch, so a failed fetch is not retried until the next window.
            if (installPending || now - checkedAt >= 21600000L || now < checkedAt) {
                prefs.edit().putLong("checkedAt", now).apply();
                appUpdater.busy = true;
                appUpdater.executor.execute(new FetchUpdateTask(appUpdater, installPending));
            }
        }
        // The page background is read again on each resume through readPageBackground.
        readPageBackground();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The WebView's history goes into the bundle that onCreate later hands to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Gaining focus, for example after unlocking, retries a pull that runPendingPull held
        // back.
        if (hasFocus) {
            runPendingPull();
        }
    }

    /**
     * Tells the site whether this app can post notifications by setting the dkd_notif cookie to on
     * or off for the site root. Max-Age 31,536,000 seconds is 365 days, and Secure keeps it to
     * https; exceptions from CookieManager are swallowed.
     */
    public final void syncNotificationCookie() {
        try {
            CookieManager.getInstance().setCookie("https://portal.example/",
                    "dkd_notif=" + (PullJob.canPostNotifications(this) ? "on" : "off")
                            + "; Path=/; Max-Age=31536000; Secure; SameSite=Strict");
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Builds a GET_CONTENT chooser from the accept types the page stored in chooserParams and
     * launches it through chooserLauncher; it needs both fileCallback and chooserParams set, or it
     * does nothing.
     */
    public final void openFileChooser() {
        if (fileCallback != null) {
            WebChromeClient.FileChooserParams params = chooserParams;
            if (params != null) {
                String[] acceptTypes = params.getAcceptTypes();
                ArrayList<String> types = new ArrayList<>();
                if (acceptTypes != null) {
                    for (String type : acceptTypes) {
                        if (type != null && !type.trim().isEmpty()) {
                            types.add(type.trim());
                        }
                    }
                }
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (types.size() == 1) {
                    intent.setType(types.get(0));
                } else {
                    intent.setType("*/*");
                    if (!types.isEmpty()) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
                    }
                }
                if (chooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent chooser = Intent.createChooser(intent, getString(R.string.chooser_title));
                // Offer the camera as an extra choice when images are accepted and the permission is held.
                if (acceptsImageTypes(chooserParams)
                        && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA")
                        == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Photos go to cache/camera, which onCreate prunes daily. The FileProvider
                        // authority is the package name plus ".files" and must match the provider
                        // declared for the app.
                        File dir = new File(getCacheDir(), "camera");
                        if (!dir.exists() && !dir.mkdirs()) {
                            throw new IllegalStateException("camera dir");
                        }
                        photoFile = new File(dir, "photo-" + System.currentTimeMillis() + ".jpg");
                        photoUri = FileProvider.getUriForFile(this, getPackageName() + ".files", photoFile);
                        Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        captureIntent.putExtra("output", photoUri);
                        captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Each camera activity is granted access to the photo URI explicitly, so a
                        // camera picked from the chooser's extra entries can write to it.
                        for (ResolveInfo info : getPackageManager().queryIntentActivities(
                                captureIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
                            grantUriPermission(info.activityInfo.packageName, photoUri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        if (captureIntent.resolveActivity(getPackageManager()) != null) {
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
                        }
                    } catch (RuntimeException e) {
                        // On any failure the camera entry is dropped and the photo fields cleared,
                        // so no stale target is left for the chooser result.
                        photoFile = null;
                        photoUri = null;
                    }
                }
                try {
                    chooserLauncher.launch(chooser);
                } catch (ActivityNotFoundException e) {
                    fileCallback.onReceiveValue(null);
                    fileCallback = null;
                    chooserParams = null;
                }
            }
        }
    }

    /**
     * Opens mailto links with SENDTO and tel, tg, market, http and https with a browsable VIEW;
     * any other scheme, including none, is silently ignored.
     */
    public final void openExternalUrl(Uri uri) {
        String scheme;
        if (uri.getScheme() == null) {
            scheme = "";
        } else {
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        }
        Intent intent;
        switch (scheme) {
            case "mailto":
                intent = new Intent(Intent.ACTION_SENDTO, uri);
                break;
            case "market":
            case "tg":
            case "tel":
            case "http":
            case "https":
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                break;
            default:
                return;
        }
        // Web links on the site, or links whose default handler is this app, go to openInBrowser
        // with an explicit browser package so they do not loop back into this activity.
        if (scheme.equals("https") || scheme.equals("http")) {
            if (isSiteUrl(uri)) {
                openInBrowser(uri);
                return;
            }
            // Links this app itself would handle go to a browser instead.
            ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && info.activityInfo != null && getPackageName().equals(info.activityInfo.packageName)) {
                openInBrowser(uri);
                return;
            }
        }
        // When nothing can handle the link, the user sees a short no-app toast instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    public final void openInBrowser(Uri uri) {
        // An APK link opened again within 20,000 ms of handing one to a browser counts as the
        // browser sending it back, so the timestamp is reset and DownloadManager is used instead;
        // browserLaunchedAt is static, so it survives the activity being recreated in the same
        // process.
        if (isApkUrl(uri) && browserLaunchedAt > 0L && SystemClock.uptimeMillis() - browserLaunchedAt < 20000L) {
            browserLaunchedAt = 0L;
            Log.i("Dusha", "outside: download manager (browser returned)");
            if (!downloadApk(uri)) {
                Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            PackageManager packageManager = getPackageManager();
            // A bare https VIEW intent finds the default browser, and a MATCH_ALL query lists
            // every browsable handler, excluding this app and duplicates.
            Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo defaultInfo = packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activityInfo;
            String browser;
            if (defaultInfo != null && (activityInfo = defaultInfo.activityInfo) != null) {
                browser = activityInfo.packageName;
            } else {
                browser = null;
            }
            ArrayList<String> browsers = new ArrayList<>();
            for (ResolveInfo info : packageManager.queryIntentActivities(probe,
                    PackageManager.MATCH_ALL | PackageManager.MATCH_DEFAULT_ONLY)) {
                ActivityInfo candidateInfo = info.activityInfo;
                String candidate;
                if (candidateInfo == null) {
                    candidate = null;
                } else {
                    candidate = candidateInfo.packageName;
                }
                if (candidate != null && !candidate.equals(getPackageName()) && !browsers.contains(candidate)) {
                    browsers.add(candidate);
                }
            }
            // If the default is not among the listed browsers, for example when resolution picks a
            // chooser or this app, the first listed browser is used; with none listed, browser
            // stays null.
            if (!browsers.contains(browser)) {
                browser = !browsers.isEmpty() ? browsers.get(0) : null;
            }
            Log.i("Dusha", "outside: "
                    + (browser != null ? "browser ".concat(browser) : isApkUrl(uri) ? "download manager" : "none"));
            if (browser != null) {
                try {
                    // setPackage pins the chosen browser so this app's own link filters cannot
                    // catch the intent.
                    startActivity(new Intent(Intent.ACTION_VIEW, uri)
                            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser));
                    // Only an APK launch is timed, arming the bounce-back check at the top of this
                    // method.
                    if (isApkUrl(uri)) {
                        browserLaunchedAt = SystemClock.uptimeMillis();
                    }
                    return;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                }
            }
            // With no browser or a failed launch, an APK link falls back to DownloadManager; any
            // other link, or a failed download, shows the no-app toast.
            if (!isApkUrl(uri) || !downloadApk(uri)) {
                Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Requires webView to be set. Without a network, the bundled offline page loads instead, with
     * net=0 and the requested URL encoded in the u parameter.
     */
    public final void loadPage(String url) {
        if (!isNetworkAvailable()) {
            Log.i("Dusha", "page: no network at start - offline page");
            webView.loadUrl("https://appassets.androidplatform.net/assets/offline.html?net=0&u=" + Uri.encode(url));
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * Dispatches a DeferredNotifyTask to PullJob's executor only while a pull is pending, the
     * activity is in the foreground, and the screen is on and unlocked; a missing power or
     * keyguard service does not block it.
     */
    public final void runPendingPull() {
        if (pullPending && PullJob.foreground) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // Only pull while the screen is on and unlocked.
            if ((powerManager == null || powerManager.isInteractive())
                    && (keyguardManager == null || !keyguardManager.isKeyguardLocked())) {
                pullPending = false;
                // The generation is captured at dispatch, so the task carries the value that
                // onPause or onResume will later change.
                long generation = PullJob.generation;
                // The application context is passed so the background task does not hold this
                // activity.
                Context appContext = getApplicationContext();
                PullJob.EXEC.execute(new DeferredNotifyTask(generation, appContext));
            }
        }
    }

    /**
     * Evaluates a script that returns the page's computed background color and hands the string to
     * PageCallback; the script returns an empty string when no color is found.
     */
    public final void readPageBackground() {
        WebView view = webView;
        if (view == null) {
            return;
        }
        // Body background, falling back to the root element when the body is transparent.
        view.evaluateJavascript("(function(){var d=document,e=d.documentElement,b='';if(d.body)b=getComputedStyle(d.body).backgroundColor;if((!b||/rgba\\(\\d+, \\d+, \\d+, 0\\)/.test(b)||b==='transparent')&&e)b=getComputedStyle(e).backgroundColor;return b||'';})()",
                new PageCallback(0, this));
    }
}
