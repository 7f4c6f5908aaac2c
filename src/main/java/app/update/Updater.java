/*
 * Holds the shared state of the in-app update flow and the network helpers it uses. The
 * constructor clears old files from the cache updates folder. fetchManifest and downloadFile both
 * go through openConnection, which accepts only a direct 200 response. startDownload shows a
 * cancellable progress dialog and queues an UpdateDownloadTask on the single-thread executor. The
 * busy flag stops a second start while it is set, and cancelled is reset for each run and set by
 * UpdateCancelListener.
 */
package app.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tasks.UpdateDownloadTask;
import ru.fendafen.app.MainActivity;
import ru.fendafen.app.R;

public final class Updater {
    private static final String MANIFEST_URL = "https://updates.example/app/android.json";
    public final MainActivity activity;
    /**
     * Set once a download has been queued; startDownload ignores further calls while it is true.
     */
    public boolean busy;
    public boolean cancelled;
    /**
     * A single worker thread, so queued tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper that worker tasks such as FetchUpdateTask use to post results
     * back to the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The dialog currently shown by the update flow; startDownload and
     * InstallPermissionClickListener both reassign it.
     */
    public AlertDialog progressDialog;
    public final SharedPreferences prefs;

    public Updater(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("updater", Context.MODE_PRIVATE);
        MainActivity.deleteOldFiles(new File(activity.getCacheDir(), "updates"), 0L);
    }

    /** Downloads the given URL into the file and returns the lowercase hex SHA-256 of its content. */
    public static String downloadFile(String url, File file) throws IOException, NoSuchAlgorithmException {
        HttpURLConnection connection = openConnection(url);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream inputStream = connection.getInputStream();
             OutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            long total = 0L;
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) {
                    break;
                }
                // The running total is checked before the chunk is hashed or written. Past the
                // limit the exception propagates, and bytes already written remain in the file.
                total += read;
                // refuse downloads larger than 150 MiB
                if (total > 157286400L) {
                    throw new IOException("too big");
                }
                digest.update(buffer, 0, read);
                outputStream.write(buffer, 0, read);
            }
        } finally {
            // Runs after try-with-resources has closed both streams, including when the size limit
            // throws.
            connection.disconnect();
        }
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, for example -1 becomes ff. The 32-byte
        // digest therefore gives the 64-character form FetchUpdateTask checks for.
        for (byte b : digest.digest()) {
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }

    public static byte[] fetchManifest() throws IOException {
        HttpURLConnection connection = openConnection(MANIFEST_URL);
        try (InputStream inputStream = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (true) {
                int read = inputStream.read(buffer);
                if (read > 0) {
                    // Caps the manifest at 16384 bytes. For example, 14000 bytes buffered plus a
                    // 4096-byte read makes 18096 and fails the whole fetch.
                    if (output.size() + read <= 16384) {
                        output.write(buffer, 0, read);
                    } else {
                        throw new IOException("too big");
                    }
                } else {
                    return output.toByteArray();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply fails the status check below.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestProperty("Cache-Control", "no-cache");
        // getResponseCode sends the request, so the returned connection is already open. Any
        // status other than 200, including other 2xx codes, disconnects and throws.
        int responseCode = httpURLConnection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return httpURLConnection;
        }
        httpURLConnection.disconnect();
        throw new IOException("HTTP " + responseCode);
    }

    public final void startDownload(UpdateInfo updateInfo) {
        // cancelled is cleared before the new task is queued, so a cancel left over from an
        // earlier dialog does not carry into this run.
        if (!this.busy) {
            this.busy = true;
            this.cancelled = false;
            this.progressDialog = new AlertDialog.Builder(this.activity).setMessage(R.string.update_loading).setCancelable(true).setOnCancelListener(new UpdateCancelListener(this)).show();
            this.executor.execute(new UpdateDownloadTask(5, this, updateInfo));
        }
    }
}
