// Stand-in for the cloud messaging service interface: b is the remote binder calls are sent to.
package o1;

import android.os.IBinder;
import android.os.IInterface;

public final class c_2 implements IInterface {
    public final IBinder b;

    public c_2(IBinder binder) {
        this.b = binder;
    }

    @Override
    public IBinder asBinder() {
        return b;
    }
}
