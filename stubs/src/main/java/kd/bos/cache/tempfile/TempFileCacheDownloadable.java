// Stand-in for the host platform's kd.bos.cache.tempfile.TempFileCacheDownloadable: reads a temp file back by configKey/id.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    /** The temp file, or null when it is unknown or expired. */
    Content get(String configKey, String id);

    interface Content {
        InputStream getInputStream();
    }
}
