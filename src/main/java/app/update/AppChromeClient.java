/*
 * Answers the WebView's chrome events for the main activity: it supplies a blank video poster,
 * refuses geolocation and maps media and file requests onto Android runtime permissions. Camera
 * and microphone requests are accepted only from site origins. Missing permissions are requested
 * through the activity's launcher while the web request waits in pendingPermission. A file chooser
 * call replaces any earlier callback and stores its parameters, then either asks once for camera
 * access or opens the chooser directly.
 */
package app.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import ru.fendafen.app.MainActivity;

// WebChromeClient приложения
public final class AppChromeClient extends WebChromeClient {
    @Override
    public final Bitmap getDefaultVideoPoster() {
        // A 1x1 bitmap replaces the poster image WebView would show before video playback.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Passes false for both allow and retain, so the origin is refused and the answer is not
        // remembered.
        callback.invoke(origin, false, false);
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        if (!MainActivity.isSiteUrl(request.getOrigin())) {
            request.deny();
            return;
        }
        ArrayList<String> permissions = new ArrayList<>();
        // Only video and audio capture resources map to permissions; a request with only other
        // resources ends with an empty list and is denied.
        for (String resource : request.getResources()) {
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                permissions.add("android.permission.CAMERA");
            }
            if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
            }
        }
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        // Разрешения, которых у приложения ещё нет
        ArrayList<String> pending = new ArrayList<>();
        MainActivity mainActivity = this.activity;
        for (String name : permissions) {
            if (ContextCompat.checkSelfPermission(mainActivity, name) != PackageManager.PERMISSION_GRANTED) {
                pending.add(name);
            }
        }
        // Every needed permission is already held, so the request is settled at once without the
        // launcher.
        if (pending.isEmpty()) {
            this.activity.handlePermissionRequest(request);
            return;
        }
        // Only one request waits at a time, so an older waiting one is denied before being
        // replaced.
        PermissionRequest prev = this.activity.pendingPermission;
        if (prev != null) {
            prev.deny();
        }
        this.activity.pendingPermission = request;
        this.activity.mediaPermissionsLauncher.launch(pending.toArray(new String[0]));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        MainActivity mainActivity = this.activity;
        // Clears the slot only if the canceled request is the one still waiting.
        if (mainActivity.pendingPermission == request) mainActivity.pendingPermission = null;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback fp, WebChromeClient.FileChooserParams params) {
        MainActivity mainActivity = this.activity;
        // An earlier chooser still open gets null, which cancels it, before the new callback takes
        // its place.
        if (mainActivity.fileCallback != null) mainActivity.fileCallback.onReceiveValue(null);
        mainActivity.fileCallback = fp;
        mainActivity.chooserParams = params;
        // Разрешение на камеру спрашиваем только один раз
        if (MainActivity.acceptsImageTypes(params) && ContextCompat.checkSelfPermission(mainActivity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED && !mainActivity.getPreferences(Context.MODE_PRIVATE).getBoolean("cameraAsked", false)) {
            mainActivity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("cameraAsked", true).apply();
            // Returning true tells WebView that the file callback will be answered later.
            mainActivity.permissionLauncher.launch("android.permission.CAMERA");
            return true;
        }
        mainActivity.openFileChooser();
        return true;
    }

    public AppChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;
}
