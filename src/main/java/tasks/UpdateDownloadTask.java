/*
 * Downloads and installs an update in two steps. A kind 5 instance runs on the updater's executor,
 * fetches into the cache's "updates" folder and posts a new kind 6 instance carrying the file and
 * the digest it computed. That instance dismisses the progress dialog and clears busy. It then
 * deletes the file if the update was cancelled or the digest does not match; otherwise it opens
 * the APK in the package installer through FileProvider.
 */
package tasks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import app.update.UpdateInfo;
import app.update.Updater;
import ru.fendafen.app.MainActivity;
import ru.fendafen.app.R;

/**
 * kind 5 downloads the APK on the updater's executor; kind 6 is its outcome, posted to the main
 * thread.
 */
public final class UpdateDownloadTask implements Runnable {
    public final int kind;
    public final Updater updater;
    public final UpdateInfo info;
    public File file;
    public String sha256;

    public UpdateDownloadTask(int kind, Updater updater, UpdateInfo info) {
        this.kind = kind;
        this.updater = updater;
        this.info = info;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 5:
                // The outcome is a separate object, so file and sha256 are only ever set on the
                // instance that runs on the main thread.
                UpdateDownloadTask outcome = new UpdateDownloadTask(6, updater, this.info);
                File dir = new File(updater.activity.getCacheDir(), "updates");
                dir.mkdirs();
                // The name comes from the version code, so version 42 is saved as update-42.apk.
                outcome.file = new File(dir, "update-" + this.info.versionCode + ".apk");
                try {
                    outcome.sha256 = Updater.downloadFile(this.info.url, outcome.file);
                } catch (IOException | NoSuchAlgorithmException e) {
                    // Left null: the outcome deletes the file and reports the failure.
                }
                updater.mainHandler.post(outcome);
                break;
            default:
                if (updater.progressDialog != null) {
                    updater.progressDialog.dismiss();
                    updater.progressDialog = null;
                }
                updater.busy = false;
                MainActivity activity = updater.activity;
                // A cancelled download is dropped silently.
                if (updater.cancelled) {
                    this.file.delete();
                    return;
                }
                // The comparison starts from info.sha256 so that a null digest from a failed
                // download simply fails to match instead of throwing. The comparison is
                // case-sensitive, so the manifest digest must be written in the same case as
                // downloadFile's result.
                if (!this.info.sha256.equals(this.sha256)) {
                    this.file.delete();
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                // The pending code is cleared only after a verified download, so any failure keeps
                // the user's earlier acceptance.
                updater.prefs.edit().remove("pendingCode").apply();
                // The authority is the package name plus ".files" and must match the FileProvider
                // declared for the app.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", this.file);
                try {
                    // The read grant lets the installer open the content URI, which it could not
                    // otherwise access.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
