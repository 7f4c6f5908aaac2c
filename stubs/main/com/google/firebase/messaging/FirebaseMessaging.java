// Stand-in for Firebase's messaging entry point: the members the .kt reads and the token work of TokenTask.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.io.IOException;
import java.util.concurrent.Executor;

public final class FirebaseMessaging {

    /** Where tokens come from: the push backend. */
    public interface Backend {
        String register() throws IOException;

        void unregister(String token) throws IOException;
    }

    /** The token API switch. */
    public static final class Settings {
        private final boolean disabled;

        public Settings(boolean disabled) {
            this.disabled = disabled;
        }

        /** The token API is disabled. */
        public boolean f() {
            return disabled;
        }
    }

    /** The auto-init setting, stored as "auto_init"; enabled unless set otherwise. */
    public static final class AutoInit {
        private final SharedPreferences preferences;
        private boolean loaded;
        /** The stored value, null while none was set. */
        public Boolean b;

        public AutoInit(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /** Reads the stored value, once. */
        public synchronized void a() {
            if (loaded) return;
            loaded = true;
            if (preferences.contains("auto_init")) b = preferences.getBoolean("auto_init", true);
        }

        /** Auto-init is enabled. */
        public synchronized boolean b() {
            a();
            // With no stored value, Firebase also reads manifest meta-data and the app's data
            // collection default; here no value simply means enabled.
            return b == null || b;
        }
    }

    public final Settings c;
    public final AutoInit e;
    /** Runs the token fetches. */
    public final Executor f;
    private final Backend backend;
    private String token;

    public FirebaseMessaging(Settings settings, AutoInit autoInit, Executor executor, Backend backend) {
        this.c = settings;
        this.e = autoInit;
        this.f = executor;
        this.backend = backend;
    }

    /** The current token, or null when there is none. */
    public synchronized String e() {
        return token;
    }

    /** The current token, registering for one when there is none. */
    public synchronized String g() throws IOException {
        // Firebase persists the token and renews stale ones; this stub keeps it in memory only.
        if (token == null) token = backend.register();
        return token;
    }

    /** Unregisters the current token, if any. */
    public synchronized void h() throws IOException {
        if (token == null) return;
        backend.unregister(token);
        token = null;
    }
}
