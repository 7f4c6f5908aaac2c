/*
 * Keeps a static registry of named app instances, guarded by one shared lock, and returns the one
 * stored under the default key. Asking for it before that entry exists throws
 * IllegalStateException, and the message names the current process.
 */
package app.base;

import android.util.ArrayMap;

import process.ProcessNames;

public abstract class AppInstance {
    public static final ArrayMap instances = new ArrayMap(0);
    public static final Object lock = new Object();

    public static AppInstance getInstance() {
        synchronized (lock) {
            AppInstance instance = (AppInstance) instances.get("[DEFAULT]");
            if (instance != null) {
                return instance;
            }
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process " + ProcessNames.current() + ". Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
    }

    public abstract void delete();

    public abstract String getName();
}
