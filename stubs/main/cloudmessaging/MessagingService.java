// Stand-in for the cloud messaging service interface: remote is the binder calls are sent to.
package cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

public final class MessagingService implements IInterface {
    public final IBinder remote;

    public MessagingService(IBinder binder) {
        this.remote = binder;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
