/*
 * Runs one of four actions on the main activity, chosen by the kind number fixed at construction,
 * and also serves as the splash screen's keep condition. Kind 1 turns a file-picker result into
 * URIs for the page's waiting file callback and then clears the picker state. Kind 2 opens the
 * file chooser and kind 3 syncs the notification cookie. Any other kind settles the stored web
 * permission request.
 */
package app.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import java.io.File;

import result.ResultData;
import ru.fendafen.app.MainActivity;
import ru.fendafen.app.R;
import splash.KeepCondition;

public final class ActivityDispatch implements KeepCondition {
    public ActivityDispatch(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    public final int kind;
    public final MainActivity activity;

    // Истина, пока страница не показана и с создания прошло меньше 3 секунд
    @Override
    public boolean shouldKeep() {
        return !this.activity.restored && SystemClock.uptimeMillis() - this.activity.createdAt < 3000;
    }

    public void onResult(Object obj) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 1:
                ResultData result = (ResultData) obj;
                Uri[] results = null;
                Intent data = result.data;
                // Any code other than RESULT_OK hands null to the page, which cancels the pick.
                if (result.resultCode == Activity.RESULT_OK) {
                    // With no clip data, a single URI from getData is preferred over the prepared
                    // photo file.
                    if (data == null || data.getClipData() == null) {
                        // Без данных в ответе берём заранее подготовленный файл, если он не пуст
                        if (data != null && data.getData() != null) results = new Uri[] { data.getData() };
                        else if (mainActivity.photoFile != null && mainActivity.photoFile.length() > 0) {
                            results = new Uri[] { mainActivity.photoUri };
                        }
                    } else {
                        // Each clip item becomes one URI in order, so three picked images give an
                        // array of length 3.
                        int number = data.getClipData().getItemCount();
                        results = new Uri[number];
                        for (int index = 0; index < number; index++) {
                            results[index] = data.getClipData().getItemAt(index).getUri();
                        }
                    }
                }
                // The callback gets exactly one value, even null, and is then cleared so a later
                // result cannot answer the same request twice.
                if (mainActivity.fileCallback != null) {
                    mainActivity.fileCallback.onReceiveValue(results);
                    mainActivity.fileCallback = null;
                }
                // Picker state is reset whether or not a callback was waiting, so the next chooser
                // starts fresh.
                mainActivity.chooserParams = null;
                mainActivity.photoUri = null;
                mainActivity.photoFile = null;
                break;
            case 2:
                mainActivity.openFileChooser();
                break;
            case 3:
                mainActivity.syncNotificationCookie();
                break;
            default:
                // The stored request is taken and cleared first so it is handled only once; the
                // denied toast appears only when handlePermissionRequest returns false.
                PermissionRequest request = mainActivity.pendingPermission;
                mainActivity.pendingPermission = null;
                if (request != null && !mainActivity.handlePermissionRequest(request)) {
                    Toast.makeText(mainActivity, R.string.perm_denied, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
        }
    }
}
