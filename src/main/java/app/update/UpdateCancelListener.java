/*
 * Sets Updater.cancelled when the progress dialog built in startDownload is cancelled;
 * startDownload clears that flag again for each new run.
 */
package app.update;

import android.content.DialogInterface;

public final class UpdateCancelListener implements DialogInterface.OnCancelListener {
    public final Updater updater;

    public UpdateCancelListener(Updater updater) {
        this.updater = updater;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.updater.cancelled = true;
    }
}
