// Stand-in for androidx.activity.result.contract's ActivityResultContracts (RequestMultiplePermissions, RequestPermission, StartActivityForResult).
package contract;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

import result.ResultData;

public final class ResultContract {
    // String[] in, Map<String, Boolean> out.
    public static final int PERMISSIONS = 0;
    // String in, Boolean out.
    public static final int PERMISSION = 1;
    // Intent in, ResultData out.
    public static final int ACTIVITY = 2;

    public final int kind;

    public ResultContract(int kind) {
        if (kind < PERMISSIONS || kind > ACTIVITY) {
            throw new IllegalArgumentException("Unknown contract kind " + kind);
        }
        this.kind = kind;
    }

    public void launch(Activity activity, Object input, int requestCode) {
        switch (kind) {
            // AndroidX answers at once, without asking, when every permission is already granted;
            // this stub always calls requestPermissions.
            case PERMISSIONS -> activity.requestPermissions((String[]) input, requestCode);
            case PERMISSION -> activity.requestPermissions(new String[]{(String) input}, requestCode);
            default -> activity.startActivityForResult((Intent) input, requestCode);
        }
    }

    public ResultData parseResult(int resultCode, Intent data) {
        return new ResultData(resultCode, data);
    }

    // An empty answer (the request was interrupted) counts as nothing granted.
    public Object parsePermissionResult(String[] permissions, int[] grantResults) {
        if (kind == PERMISSION) {
            return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        }
        Map<String, Boolean> granted = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            granted.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        return granted;
    }
}
