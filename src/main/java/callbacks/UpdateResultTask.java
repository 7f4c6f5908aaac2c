/*
 * Handles the outcome of an update check on the main thread. It first clears the updater's busy
 * flag, then takes one of three paths: no update, an update the user already accepted before
 * granting the install permission, or a fresh offer. The "pendingCode" preference carries that
 * earlier acceptance across the permission detour. For a fresh offer, the dialog is stored in the
 * updater's progressDialog so the download outcome can dismiss it later.
 */
package callbacks;

import android.app.AlertDialog;
import android.widget.Toast;

import app.update.InstallPermissionClickListener;
import app.update.UpdateInfo;
import app.update.Updater;
import ru.fendafen.app.R;

/**
 * Result of an update check, run on the main thread. userRequested means an update was waiting
 * for the install permission.
 */
public final class UpdateResultTask implements Runnable {
    public final Updater updater;
    public final UpdateInfo info;
    public final boolean userRequested;

    public UpdateResultTask(Updater updater, UpdateInfo info, boolean userRequested) {
        this.updater = updater;
        this.info = info;
        this.userRequested = userRequested;
    }

    @Override
    public final void run() {
        // The check is over, so a later resume may start another.
        updater.busy = false;
        if (info == null) {
            // Nothing to offer: an update that was waiting is given up.
            if (this.userRequested) {
                updater.prefs.edit().remove("pendingCode").apply();
                Toast.makeText(updater.activity, R.string.update_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The user already accepted this version before granting the install permission.
        if (this.userRequested && updater.prefs.getInt("pendingCode", 0) == info.versionCode) {
            updater.startDownload(info);
            return;
        }
        // The negative button has no listener, so it only closes the dialog.
        updater.progressDialog = new AlertDialog.Builder(updater.activity).setMessage(R.string.update_available).setPositiveButton(R.string.ok, new InstallPermissionClickListener(updater, info)).setNegativeButton(android.R.string.cancel, null).show();
    }
}
