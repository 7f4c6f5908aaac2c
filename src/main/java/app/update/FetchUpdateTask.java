/*
 * Fetches and checks the update manifest on a worker thread, then reports back on the main thread.
 * A network or parse failure, or any failed check, leaves info null. An UpdateResultTask with that
 * info and the userRequested flag is then posted to the updater's main handler.
 */
package app.update;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import callbacks.UpdateResultTask;

public final class FetchUpdateTask implements Runnable {
    public final Updater updater;
    public final boolean userRequested;

    public FetchUpdateTask(Updater updater, boolean userRequested) {
        this.updater = updater;
        this.userRequested = userRequested;
    }

    @Override
    public final void run() {
        Updater updater = this.updater;
        boolean userRequested = this.userRequested;
        UpdateInfo info = null;
        try {
            JSONObject json = new JSONObject(new String(Updater.fetchManifest(), StandardCharsets.UTF_8));
            int code = json.getInt("versionCode");
            String url = json.getString("url");
            String sha256 = json.getString("sha256").toLowerCase(Locale.ROOT);
            // The digest was lowercased above, so an uppercase hex value in the manifest still
            // matches the 64-character pattern.
            if (code > 131 && url.startsWith("https://updates.example/app/") && sha256.matches("[0-9a-f]{64}")) {
                info = new UpdateInfo(code, url, sha256);
            }
        } catch (Exception e) {
            // any failure is treated as "no update available"
        }
        updater.mainHandler.post(new UpdateResultTask(updater, info, userRequested));
    }
}
