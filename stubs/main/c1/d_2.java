// Stand-in for the Play services availability checker: is a recent enough Play services installed.
package c1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class d_2 {
    /** The shared instance. */
    public static final d_2 d = new d_2();

    /** 0 when available; 1 missing, 2 older than minVersion, 3 disabled. */
    public int b(Context context, int minVersion) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
        if (info.versionCode < minVersion) return 2;
        ApplicationInfo app = info.applicationInfo;
        if (app != null && !app.enabled) return 3;
        // Unlike Play services, no signature is checked here, so 9 (invalid) is never returned.
        return 0;
    }
}
