// Stand-in for the host platform's kd.bos.url.UrlService: urls of this installation (the loopback file server of standin.files.FileStore).
package kd.bos.url;

import standin.files.FileStore;

public final class UrlService {
    private UrlService() {
    }

    /** Base url of the installation, without a trailing "/". */
    public static String getDomainContextUrl() {
        return FileStore.baseUrl();
    }

    /** Full url of an image stored by the image file service; a url is returned as it is. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.contains("://")) {
            return path;
        }
        return FileStore.url(FileStore.IMAGE, path);
    }
}
