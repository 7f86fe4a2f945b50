// Stand-in runtime: the temp file cache (TempFileCache + TempFileCacheDownloadable) over standin.files.FileStore.
package standin.files;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import org.apache.commons.io.IOUtils;

public class TempFiles implements TempFileCache, TempFileCacheDownloadable {

    @Override
    public Map<String, String> save(String name, byte[] data, int timeout) {
        try {
            // The name argument is not stored by FileStore.putTemp, so a file served from this
            // cache carries no file name.
            return FileStore.putTemp(name, data, timeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String saveAsUrl(String name, byte[] data, int timeout) {
        Map<String, String> m = save(name, data, timeout);
        return FileStore.tempRelativeUrl(m.get("configKey"), m.get("id"));
    }

    @Override
    public String saveAsUrl(String name, InputStream in, int timeout) {
        return saveAsUrl(name, readAll(in), timeout);
    }

    @Override
    public String saveAsFullUrl(String name, byte[] data, int timeout) {
        return FileStore.baseUrl() + "/" + saveAsUrl(name, data, timeout);
    }

    @Override
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        return saveAsFullUrl(name, readAll(in), timeout);
    }

    @Override
    public void remove(String url) {
        if (url == null) {
            return;
        }
        Map<String, String> q = FileStore.query(url);
        if (FileStore.TEMP_CONFIG_KEY.equals(q.get("configKey"))) {
            FileStore.removeTemp(q.get("id"));
        }
    }

    @Override
    public Content get(String configKey, String id) {
        final byte[] data = FileStore.getTemp(configKey, id);
        if (data == null) {
            return null;
        }
        return new Content() {
            public InputStream getInputStream() {
                return new ByteArrayInputStream(data);
            }
        };
    }

    private static byte[] readAll(InputStream in) {
        try {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
