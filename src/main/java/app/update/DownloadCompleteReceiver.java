/*
 * Listens for the download-complete broadcast of one DownloadManager download, identified by the
 * id given at construction. On a matching broadcast it unregisters itself, then queries that
 * download's status and reason. It logs the outcome and shows a toast only when the download
 * failed. Broadcasts for other downloads are ignored.
 */
package app.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;


import ru.fendafen.app.MainActivity;
import ru.fendafen.app.R;

// Срабатывает по окончании загрузки системным DownloadManager
public final class DownloadCompleteReceiver extends BroadcastReceiver {
    public DownloadCompleteReceiver(MainActivity mainActivity, long j, DownloadManager downloadManager) {
        this.activity = mainActivity;
        this.downloadId = j;
        this.manager = downloadManager;
    }

    public final MainActivity activity;
    public final long downloadId;
    public final DownloadManager manager;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without the extra reads as -1.
        if (intent.getLongExtra("extra_download_id", -1L) == this.downloadId) {
            MainActivity mainActivity = this.activity;
            // Unregisters only if the activity still lists this receiver, and ignores the error
            // raised when the receiver is no longer registered.
            if (mainActivity.receivers.remove(this)) {
                try {
                    mainActivity.unregisterReceiver(this);
                } catch (IllegalArgumentException ignored) {}
            }
            int status;
            int reason;
            // Leaving the read block means a row was read and status and reason are set; every
            // other path returns early.
            read: {
                try {
                    Cursor query = this.manager.query(new DownloadManager.Query().setFilterById(this.downloadId));
                    noRow: {
                        if (query != null) {
                            try {
                                if (!query.moveToFirst()) {
                                    break noRow;
                                }
                                status = query.getInt(query.getColumnIndexOrThrow("status"));
                                reason = query.getInt(query.getColumnIndexOrThrow("reason"));
                            } catch (Throwable th) {
                                try {
                                    query.close();
                                } catch (Throwable th2) {
                                    th.addSuppressed(th2);
                                }
                                throw th;
                            }
                            query.close();
                            break read;
                        }
                    }
                    // Курсора нет или он пуст
                    if (query != null) {
                        query.close();
                    }
                    return;
                } catch (RuntimeException e) {
                    Log.w("Dusha", "download: status not read", e);
                    return;
                }
            }
            // Any status but success logs its code and reason.
            Log.i("Dusha", new StringBuilder("download: ").append(status == DownloadManager.STATUS_SUCCESSFUL ? "done" : "status " + status + " reason " + reason).toString());
            // Only a failed download is told to the user.
            if (status == DownloadManager.STATUS_FAILED) {
                Toast.makeText(mainActivity, R.string.apk_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
