// Stand-in for the host platform's kd.bos.cache.TempFileCache: short-lived files addressed by configKey/id or by url.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;

public interface TempFileCache {
    /** Keeps the bytes for {@code timeout} seconds; answers a map with "configKey" and "id". */
    Map<String, String> save(String name, byte[] data, int timeout);

    /** Relative url "tempfile/download.do?configKey=..&id=..". */
    String saveAsUrl(String name, byte[] data, int timeout);

    String saveAsUrl(String name, InputStream in, int timeout);

    /** Absolute url, readable over HTTP. */
    String saveAsFullUrl(String name, byte[] data, int timeout);

    String saveAsFullUrl(String name, InputStream in, int timeout);

    /** Drops the file named by a (relative or absolute) temp url. */
    void remove(String url);
}
