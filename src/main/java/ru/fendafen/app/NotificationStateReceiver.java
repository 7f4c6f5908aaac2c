/*
 * Receives broadcasts and ignores them, because onReceive has an empty body.
 */
package ru.fendafen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NotificationStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
    }
}
