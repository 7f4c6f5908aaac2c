// Stand-in for the cloud messaging service client: its connected interface is an o1.c_2.
package o1;

import android.os.IBinder;
import android.os.IInterface;

public class b_2 extends com.google.android.gms.common.internal.a_2 {
    @Override
    protected IInterface a(IBinder binder) {
        return new c_2(binder);
    }
}
