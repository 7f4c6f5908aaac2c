// Stand-in for the cloud messaging RPC: a is the context requests are made from.
package o1;

import android.content.Context;

public final class e_2 {
    public final Context a;

    public e_2(Context context) {
        this.a = context;
    }
}
