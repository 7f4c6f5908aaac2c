/*
 * Hands each WebView download to the activity's external URL opener instead of downloading inside
 * the WebView. User agent, content disposition, MIME type and length are ignored.
 */
package app.update;

import android.net.Uri;
import android.webkit.DownloadListener;


import ru.fendafen.app.MainActivity;

// Загрузки открываем вне WebView
public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        this.activity.openExternalUrl(Uri.parse(url));
    }

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
