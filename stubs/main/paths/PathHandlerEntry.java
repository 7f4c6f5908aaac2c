// Stand-in for androidx.webkit's WebViewAssetLoader.Builder path entry: one handler waiting for its route.
package paths;

import assets.AssetHost;

public final class PathHandlerEntry {
    public final AssetHost handler;

    public PathHandlerEntry(AssetHost handler) {
        this.handler = handler;
    }
}
