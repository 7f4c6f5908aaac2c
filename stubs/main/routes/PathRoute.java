// Stand-in for androidx.webkit's WebViewAssetLoader.PathMatcher: the host and path prefix one handler serves.
package routes;

import assets.AssetHost;

public final class PathRoute {
    public final String authority = "appassets.androidplatform.net";
    /**
     * Fixed here; PathMatcher takes the prefix from addPathHandler.
     */
    public final String pathPrefix = "/assets/";
    public final AssetHost handler;

    public PathRoute(AssetHost handler) {
        this.handler = handler;
    }
}
