// Stand-in runtime: reads form metadata from metadata/<id>.json on the classpath, cached.
package standin.meta;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.apache.commons.io.IOUtils;

public final class Meta {
    private static final Map<String, Optional<FormMeta>> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** The metadata of a form, or null when there is no metadata/&lt;formId&gt;.json. */
    public static FormMeta form(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        return CACHE.computeIfAbsent(formId, Meta::read).orElse(null);
    }

    /** The ids of all forms with a metadata/&lt;id&gt;.json on the classpath, in folders and in jars. */
    public static Set<String> formIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> folders = classLoader().getResources("metadata");
            while (folders.hasMoreElements()) {
                URL url = folders.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    try (JarFile jar = conn.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            addId(ids, e.nextElement().getName());
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        files.forEach(p -> addId(ids, "metadata/" + p.getFileName()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return ids;
    }

    private static void addId(Set<String> ids, String resource) {
        if (resource.matches("metadata/[A-Za-z0-9_]+\\.json")) {
            ids.add(resource.substring("metadata/".length(), resource.length() - ".json".length()));
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? Meta.class.getClassLoader() : cl;
    }

    private static Optional<FormMeta> read(String formId) {
        if (!formId.matches("[A-Za-z0-9_]+")) {
            return Optional.empty();
        }
        try (InputStream in = classLoader().getResourceAsStream("metadata/" + formId + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            byte[] bytes = IOUtils.toByteArray(in);
            JSONObject json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            if (json.getString("id") == null) {
                json.put("id", formId);
            }
            return Optional.of(new FormMeta(json));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + formId, e);
        }
    }
}
