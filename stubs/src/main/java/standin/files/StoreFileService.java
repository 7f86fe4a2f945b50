// Stand-in runtime: a FileService over one area (attachment or image) of standin.files.FileStore.
package standin.files;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import org.apache.commons.io.IOUtils;

public class StoreFileService implements FileService {
    private final String area;

    public StoreFileService(String area) {
        this.area = area;
    }

    @Override
    public String upload(FileItem item) {
        if (item.getInputStream() == null) {
            throw new IllegalArgumentException("file item without content: " + item.getFileName());
        }
        String path = item.getPath();
        if (path == null || path.isEmpty()) {
            path = "/" + item.getFileName();
        }
        try {
            return FileStore.put(area, path, IOUtils.toByteArray(item.getInputStream()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            String p = path;
            if (p != null && p.contains("path=")) {
                p = FileStore.query(p).get("path");
            }
            return new ByteArrayInputStream(FileStore.get(area, p));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String path) {
        String p = path;
        if (p != null && p.contains("path=")) {
            p = FileStore.query(p).get("path");
        }
        FileStore.delete(area, p);
    }
}
