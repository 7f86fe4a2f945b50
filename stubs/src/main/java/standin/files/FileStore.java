// Stand-in runtime: keeps the bytes of attachment, image and temp files in a folder (-Dstandin.files, default a temp dir) and serves them on a loopback HTTP server.
package standin.files;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

/**
 * Three areas under the root folder: "attachment" and "image" (keyed by the storage path the caller chose) and "temp"
 * (keyed by configKey/id, with an expiry). URLs handed out are http://127.0.0.1:port/... :
 * /attachment/download.do?path=P, /image/download.do?path=P and /tempfile/download.do?configKey=K&id=I.
 */
public final class FileStore {
    public static final String ATTACHMENT = "attachment";
    public static final String IMAGE = "image";
    public static final String TEMP_CONFIG_KEY = "tempfile";

    private static Path root;
    private static HttpServer server;
    private static final Map<String, Long> TEMP_EXPIRY = new ConcurrentHashMap<>();

    private FileStore() {
    }

    /** The folder holding the bytes. */
    public static synchronized Path root() {
        if (root == null) {
            try {
                String dir = System.getProperty("standin.files");
                root = dir == null || dir.trim().isEmpty() ? Files.createTempDirectory("standin-files")
                        : Files.createDirectories(Paths.get(dir));
            } catch (IOException e) {
                throw new IllegalStateException("cannot create the file store folder", e);
            }
        }
        return root;
    }

    /** "http://127.0.0.1:port" of the loopback file server, started on first use. */
    public static synchronized String baseUrl() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the loopback file server", e);
            }
            server.createContext("/", FileStore::serve);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-files-http");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread so that the server's dispatcher thread is a daemon too
            Thread starter = new Thread(server::start, "standin-files-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- attachment / image area

    public static String put(String area, String path, byte[] data) throws IOException {
        Path file = resolve(area, path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return path;
    }

    public static boolean exists(String area, String path) {
        return Files.isRegularFile(resolve(area, path));
    }

    public static byte[] get(String area, String path) throws IOException {
        Path file = resolve(area, path);
        if (!Files.isRegularFile(file)) {
            throw new IOException("no file at " + path);
        }
        return Files.readAllBytes(file);
    }

    public static boolean delete(String area, String path) {
        try {
            return Files.deleteIfExists(resolve(area, path));
        } catch (IOException e) {
            return false;
        }
    }

    public static String url(String area, String path) {
        return baseUrl() + "/" + area + "/download.do?path=" + enc(path);
    }

    // ---- temp area

    /** Saves bytes for {@code timeoutSeconds}; answers configKey and id. */
    public static Map<String, String> putTemp(String name, byte[] data, int timeoutSeconds) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        put("temp", "/" + id, data);
        TEMP_EXPIRY.put(id, System.currentTimeMillis() + Math.max(1, timeoutSeconds) * 1000L);
        Map<String, String> m = new HashMap<>(4);
        m.put("configKey", TEMP_CONFIG_KEY);
        m.put("id", id);
        return m;
    }

    /** The bytes of a temp file, or null when it is unknown, removed or expired. */
    public static byte[] getTemp(String configKey, String id) {
        if (!TEMP_CONFIG_KEY.equals(configKey) || id == null || !id.matches("[0-9a-f]{32}")) {
            return null;
        }
        Long expiry = TEMP_EXPIRY.get(id);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            removeTemp(id);
            return null;
        }
        try {
            return get("temp", "/" + id);
        } catch (IOException e) {
            return null;
        }
    }

    public static void removeTemp(String id) {
        if (id == null || !id.matches("[0-9a-f]{32}")) {
            return;
        }
        TEMP_EXPIRY.remove(id);
        delete("temp", "/" + id);
    }

    /** "tempfile/download.do?configKey=K&id=I" (relative to the domain context url). */
    public static String tempRelativeUrl(String configKey, String id) {
        return "tempfile/download.do?configKey=" + enc(configKey) + "&id=" + enc(id);
    }

    // ---- reading back

    /**
     * Bytes behind a url this store handed out (temp, attachment or image) or a storage path (attachment area first,
     * then image); other http(s)/file urls are fetched as they are.
     */
    public static byte[] read(String urlOrPath) throws IOException {
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            throw new IOException("empty url or path");
        }
        Map<String, String> q = query(urlOrPath);
        if (q.containsKey("configKey") && q.containsKey("id")) {
            byte[] b = getTemp(q.get("configKey"), q.get("id"));
            if (b == null) {
                throw new IOException("temp file not found or expired: " + urlOrPath);
            }
            return b;
        }
        String lower = urlOrPath.toLowerCase();
        boolean own = lower.startsWith(baseUrl().toLowerCase() + "/");
        if (q.containsKey("path") && (own || !lower.contains("://"))) {
            String path = q.get("path");
            String area = urlOrPath.contains("/" + IMAGE + "/download.do") ? IMAGE : ATTACHMENT;
            return get(area, path);
        }
        if (own) {
            throw new IOException("not a file url of this store: " + urlOrPath);
        }
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:")) {
            try (InputStream in = new URL(urlOrPath).openStream()) {
                return IOUtils.toByteArray(in);
            }
        }
        if (exists(ATTACHMENT, urlOrPath)) {
            return get(ATTACHMENT, urlOrPath);
        }
        return get(IMAGE, urlOrPath);
    }

    public static InputStream open(String urlOrPath) throws IOException {
        return new ByteArrayInputStream(read(urlOrPath));
    }

    /** Query parameters of a url (decoded); empty when there is none. */
    public static Map<String, String> query(String url) {
        Map<String, String> m = new HashMap<>();
        int q = url.indexOf('?');
        if (q < 0) {
            return m;
        }
        for (String kv : url.substring(q + 1).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
            }
        }
        return m;
    }

    private static Path resolve(String area, String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("empty storage path");
        }
        Path base = root().resolve(area).normalize();
        String rel = path.replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        Path p = base.resolve(rel).normalize();
        if (!p.startsWith(base) || p.equals(base)) {
            throw new IllegalArgumentException("storage path outside the store: " + path);
        }
        return p;
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String full = baseUrl() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            byte[] body;
            int status = 200;
            try {
                if (!uri.getRawPath().endsWith("/download.do")) {
                    throw new IOException("not found");
                }
                body = read(full);
            } catch (IOException | RuntimeException e) {
                status = 404;
                body = String.valueOf(e.getMessage()).getBytes("UTF-8");
            }
            ex.getResponseHeaders().add("Content-Type", status == 200 ? "application/octet-stream" : "text/plain;charset=UTF-8");
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
