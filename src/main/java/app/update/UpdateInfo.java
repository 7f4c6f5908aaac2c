/*
 * Immutable result of parsing an update manifest: the offered version code, the download URL and
 * the expected SHA-256 digest.
 */
package app.update;

// Разобранный манифест обновления
public final class UpdateInfo {
    public final int versionCode;
    public final String url;
    public final String sha256;

    public UpdateInfo(int versionCode, String url, String sha256) {
        this.versionCode = versionCode;
        this.url = url;
        this.sha256 = sha256;
    }
}
