// Stand-in for the host platform's kd.bos.cache.CacheFactory: hands out the temp file cache (kept by standin.files.FileStore).
package kd.bos.cache;

import standin.files.TempFiles;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFiles tempFiles = new TempFiles();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache also implements kd.bos.cache.tempfile.TempFileCacheDownloadable. */
    public TempFileCache getTempFileCache() {
        return tempFiles;
    }
}
