// Stand-in for androidx.webkit's WebViewAssetLoader with its AssetsPathHandler and AssetHelper: which one is told by kind.
package assets;

import java.net.URLConnection;
import java.util.Locale;

import ru.fendafen.app.MainActivity;

public final class AssetHost {
    // target: the activity whose assets are read.
    public static final int ASSET_HELPER = 0;
    // target: an ASSET_HELPER.
    public static final int PATH_HANDLER = 1;
    // target: the ArrayList of routes.PathRoute, tried in order.
    public static final int LOADER = 9;

    public final int kind;
    public final Object target;

    // The handler for paths under the asset route, reading the activity's assets.
    public AssetHost(MainActivity activity) {
        this(PATH_HANDLER, new AssetHost(ASSET_HELPER, activity));
    }

    public AssetHost(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // From the file extension; for example "img/a.SVGZ" gives image/svg+xml.
    public static String guessMimeType(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
            case "mjs":
                return "text/javascript";
            case "css":
                return "text/css";
            case "svg":
            case "svgz":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "ico":
                return "image/x-icon";
            case "json":
                return "application/json";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "txt":
                return "text/plain";
            default:
                String guessed = URLConnection.guessContentTypeFromName(path);
                return guessed != null ? guessed : "text/plain";
        }
    }
}
