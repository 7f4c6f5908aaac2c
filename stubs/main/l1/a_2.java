// Stand-in for the Play services Bundle helper.
package l1;

import android.os.Bundle;

public final class a_2 {
    /** The Bundle stored in bundle under key, or null. */
    public static Bundle v(Bundle bundle, String key) {
        return bundle.getBundle(key);
    }
}
