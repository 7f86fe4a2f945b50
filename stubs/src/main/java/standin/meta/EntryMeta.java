// Stand-in runtime: an entry of a form's metadata (its fields and sub-entries).
package standin.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public class EntryMeta {
    private final String key;
    private final Object name;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    private final Map<String, EntryMeta> entries = new LinkedHashMap<>();

    public EntryMeta(String key, JSONObject def) {
        this.key = key;
        this.name = def == null ? null : def.get("name");
        readFields(def, fields, entries);
    }

    static void readFields(JSONObject def, Map<String, FieldMeta> fields, Map<String, EntryMeta> entries) {
        if (def == null) {
            return;
        }
        JSONObject f = def.getJSONObject("fields");
        if (f != null) {
            for (Map.Entry<String, Object> e : f.entrySet()) {
                fields.put(e.getKey(), new FieldMeta(e.getKey(), e.getValue()));
            }
        }
        JSONObject en = def.getJSONObject("entries");
        if (en != null) {
            for (Map.Entry<String, Object> e : en.entrySet()) {
                entries.put(e.getKey(), new EntryMeta(e.getKey(), (JSONObject) e.getValue()));
            }
        }
    }

    public String getKey() { return key; }

    public Object getName() { return name; }

    public Map<String, FieldMeta> getFields() { return fields; }

    public Map<String, EntryMeta> getEntries() { return entries; }
}
