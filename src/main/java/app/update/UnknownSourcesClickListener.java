/*
 * Opens the system screen where the user can let this package install other apps. The screen is
 * addressed by a package: URI built from the activity's package name.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ru.fendafen.app.R;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    /**
     * The shared Updater whose activity launches the screen and whose prefs hold pendingCode.
     */
    public final Updater updater;

    public UnknownSourcesClickListener(Updater updater) {
        this.updater = updater;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Updater updater = this.updater;
        try {
            updater.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updater.activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Without that screen the saved pendingCode is removed so nothing stays pending.
            updater.prefs.edit().remove("pendingCode").apply();
            // A long toast reports the failure, since no settings screen appears for the user to
            // act on.
            Toast.makeText(updater.activity, R.string.update_failed, Toast.LENGTH_LONG).show();
        }
    }
}
