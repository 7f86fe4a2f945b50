// Stand-in for the host platform's kd.bos.zip.model.LocalFileHeader: one entry's header in a zip stream (zip4j's header underneath).
package kd.bos.zip.model;

public class LocalFileHeader {
    private final net.lingala.zip4j.model.LocalFileHeader header;

    public LocalFileHeader(net.lingala.zip4j.model.LocalFileHeader header) {
        this.header = header;
    }

    public String getFileName() {
        return header.getFileName();
    }
}
