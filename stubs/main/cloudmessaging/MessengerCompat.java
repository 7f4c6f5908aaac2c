// Stand-in for the compat messenger: a binder of descriptor com.google.android.gms.iid.IMessengerCompat.
package cloudmessaging;

import android.os.IBinder;

public final class MessengerCompat {
    public final IBinder binder;

    public MessengerCompat(IBinder binder) {
        this.binder = binder;
    }
}
