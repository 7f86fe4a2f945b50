// Stand-in for the host platform's kd.bos.zip.ZipFile: a zip archive on disk, handled by the zip4j library.
package kd.bos.zip;

import java.io.File;

public class ZipFile extends net.lingala.zip4j.ZipFile {

    public ZipFile(File zipFile) {
        super(zipFile);
    }
}
