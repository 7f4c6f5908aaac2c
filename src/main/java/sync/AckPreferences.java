/*
 * Wraps the SharedPreferences that PushAckState.persist writes its serialised "acks" string into.
 */
package sync;

import android.content.SharedPreferences;

// Настройки "notify", где хранится состояние подтверждений
public final class AckPreferences {
    public final SharedPreferences preferences;

    public AckPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
