// Stand-in for the update host https://updates.example: APKs under /app/<name>.apk and /app/android.json computed from them.
package stubserver;

import java.security.MessageDigest;
import java.util.*;
import org.json.JSONObject;

public final class UpdateServer {
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();
    private String manifest, override;
    private int status;

    synchronized void reset() {
        files.clear();
        counts.clear();
        manifest = override = null;
        status = 0;
    }

    public synchronized void publish(String name, byte[] apk, int versionCode, String versionName) {
        String url = "https://updates.example/app/" + name + ".apk";
        files.put("/app/" + name + ".apk", apk = apk.clone());
        manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":" + JSONObject.quote(versionName)
                + ",\"url\":" + JSONObject.quote(url) + ",\"sha256\":\"" + PushServer.sha256(apk) + "\"}";
    }

    public synchronized void overrideManifest(String rawJson) {
        override = rawJson;
    }

    public synchronized void failWith(int status) {
        this.status = status;
    }

    public synchronized int requests(String path) {
        return counts.getOrDefault(path, 0);
    }

    synchronized StubServers.Reply answer(String path) {
        counts.merge(path, 1, Integer::sum);
        String json = override != null ? override : manifest;
        if (status != 0) return new StubServers.Reply(status, "text/plain", "");
        if (path.equals("/app/android.json") && json != null) return new StubServers.Reply(200, "application/json", json);
        if (files.containsKey(path)) return new StubServers.Reply(200, "application/vnd.android.package-archive", files.get(path));
        return new StubServers.Reply(404, "text/plain", "");
    }
}
