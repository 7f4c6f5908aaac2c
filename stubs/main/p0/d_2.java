// Stand-in for the object the kind 15 factory builds from a context and a b1.g_2.
package p0;

import android.content.Context;

public final class d_2 {
    public final Context a;
    public final b1.g_2 b;

    public d_2(Context context, b1.g_2 provider) {
        this.a = context;
        this.b = provider;
    }
}
