// Stand-in for the compat messenger: a binder of descriptor com.google.android.gms.iid.IMessengerCompat.
package b1;

import android.os.IBinder;

public final class j_2 {
    public final IBinder a;

    public j_2(IBinder binder) {
        this.a = binder;
    }
}
