/*
 * Runs one of two main-thread actions chosen by kind. Kind 4 casts owner to MainActivity, and
 * every other kind casts it to FragmentStackManager, so the owner's type must match the kind or
 * the cast throws ClassCastException.
 */
package tasks;

import android.net.Uri;
import android.webkit.WebView;

import fragments.FragmentStackManager;
import ru.fendafen.app.MainActivity;

/**
 * kind 4 reloads the page behind the offline page once a network is back; kind 5 refreshes a
 * fragment manager's back callbacks after a commit.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;

    public DispatchTask(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                MainActivity activity = (MainActivity) this.owner;
                WebView view = activity.webView;
                // With no WebView, url stays null and nothing is reloaded.
                String url = view == null ? null : view.getUrl();
                // Only the bundled offline page is replaced; its u parameter is the page that failed.
                if (url != null && url.startsWith("https://appassets.androidplatform.net/assets/offline.html")) {
                    // getQueryParameter returns the decoded value, so a percent-encoded page
                    // address is loaded in its plain form.
                    String page = Uri.parse(url).getQueryParameter("u");
                    // An offline page without a u parameter is left showing.
                    if (page != null) {
                        activity.loadPage(page);
                    }
                }
                break;
            default:
                ((FragmentStackManager) this.owner).refreshCallbacks();
                break;
        }
    }
}
