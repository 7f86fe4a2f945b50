// Stand-in runtime: reads form metadata from metadata/<id>.json on the classpath, cached.
package standin.meta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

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

    private static Optional<FormMeta> read(String formId) {
        if (!formId.matches("[A-Za-z0-9_]+")) {
            return Optional.empty();
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Meta.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + formId + ".json")) {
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
