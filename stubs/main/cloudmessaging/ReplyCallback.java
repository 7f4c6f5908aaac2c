// Stand-in for the cloud messaging reply callback: a binder the service calls back to complete the task.
package cloudmessaging;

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
public final class ReplyCallback extends Binder {
    public final Rpc rpc;
    public final TaskCompletionSource<Object> source;

    public ReplyCallback(Rpc rpc, TaskCompletionSource<Object> source) {
        this.rpc = rpc;
        this.source = source;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                Bundle result = data.readInt() != 0 ? data.readBundle(ReplyCallback.class.getClassLoader()) : null;
                source.trySetResult(result);
                return true;
            case 2:
                int status = data.readInt();
                String message = data.readString();
                source.trySetException(new ApiException(new Status(status, message)));
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
