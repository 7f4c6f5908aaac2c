package ru.fendafen.app;

import com.google.firebase.messaging.FirebaseMessagingService;

public final class WakeMessagingService extends FirebaseMessagingService {

    @Override
    public final void c() {
        getApplicationContext();
    }
}
