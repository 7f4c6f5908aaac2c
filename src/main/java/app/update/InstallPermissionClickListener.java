/*
 * Handles the confirm button of the update offer. If the app may install packages, the download
 * starts at once; otherwise the offered version is saved and the user is asked to allow installs.
 */
package app.update;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.fendafen.app.R;

public final class InstallPermissionClickListener implements DialogInterface.OnClickListener {
    public final Updater updater;
    public final UpdateInfo info;

    public InstallPermissionClickListener(Updater updater, UpdateInfo info) {
        this.updater = updater;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Updater updater = this.updater;
        UpdateInfo info = this.info;
        if (updater.activity.getPackageManager().canRequestPackageInstalls()) {
            updater.startDownload(info);
        } else {
            // The offered version code is stored under pendingCode before the user is sent toward
            // settings. UnknownSourcesClickListener removes it again if that screen cannot open.
            updater.prefs.edit().putInt("pendingCode", info.versionCode).apply();
            updater.progressDialog = new AlertDialog.Builder(updater.activity).setMessage(R.string.update_allow).setPositiveButton(R.string.ok, new UnknownSourcesClickListener(updater)).show();
        }
    }
}
