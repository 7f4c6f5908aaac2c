package app.base;

import collection.CompactMap;
import process.ProcessNames;

public abstract class AppInstance {
    /**
     * Registry of instances keyed by name; getInstance looks up the "[DEFAULT]" entry while
     * holding lock.
     */
    public static final CompactMap instances = new CompactMap(0);
    public static final Object lock = new Object();

    public static AppInstance getInstance() {
        synchronized (lock) {
            AppInstance instance = (AppInstance) instances.get("[DEFAULT]");
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process " + ProcessNames.current() + ". Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
    }

    public abstract void delete();

    public abstract String getName();
}
