// Stand-in for Firebase's messaging service: each delivered push message starts it and calls c().
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called once for each push message delivered. */
    public void c() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Unlike Firebase, the intent is ignored here and c() runs synchronously.
            c();
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
