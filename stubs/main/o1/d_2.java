// Stand-in for the cloud messaging reply callback: a binder the service calls back to complete the task.
package o1;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Call 1 carries the reply: an int (non-zero when a Bundle follows) and the Bundle; the task gets
 * the Bundle, or null. Call 2 carries a failure: status code and message; the task fails with it.
 */
public final class d_2 extends Binder {
    public final e_2 a;
    public final TaskCompletionSource<Object> b;

    public d_2(e_2 rpc, TaskCompletionSource<Object> source) {
        this.a = rpc;
        this.b = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                Bundle result = data.readInt() != 0 ? data.readBundle(o1.a_2.a) : null;
                b.trySetResult(result);
                return true;
            case 2:
                int status = data.readInt();
                String message = data.readString();
                b.trySetException(new ApiException(new Status(status, message)));
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
