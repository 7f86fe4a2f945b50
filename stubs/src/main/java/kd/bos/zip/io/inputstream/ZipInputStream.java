// Stand-in for the host platform's kd.bos.zip.io.inputstream.ZipInputStream: reads a zip stream entry by entry (zip4j underneath).
package kd.bos.zip.io.inputstream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import kd.bos.zip.model.LocalFileHeader;

public class ZipInputStream extends InputStream {
    private final net.lingala.zip4j.io.inputstream.ZipInputStream in;

    public ZipInputStream(InputStream inputStream, Charset charset) {
        this.in = new net.lingala.zip4j.io.inputstream.ZipInputStream(inputStream, charset);
    }

    /** The next entry's header (the stream then reads that entry), or null at the end. */
    public LocalFileHeader getNextEntry() throws IOException {
        net.lingala.zip4j.model.LocalFileHeader h = in.getNextEntry();
        return h == null ? null : new LocalFileHeader(h);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return in.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
