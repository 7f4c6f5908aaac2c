// Stand-in for the cloud messaging RPC: context is the context requests are made from.
package cloudmessaging;

import android.content.Context;

public final class Rpc {
    public final Context context;

    public Rpc(Context context) {
        this.context = context;
    }
}
