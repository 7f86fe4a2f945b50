// Stand-in for the host platform's kd.bos.fileservice.FileService: stores files under a storage path and reads them back.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    /** Stores the item's content at its path; answers the path under which it was stored. */
    String upload(FileItem item);

    /** The content stored under a path (or a url of this file service). */
    InputStream getInputStream(String path);

    void delete(String path);
}
