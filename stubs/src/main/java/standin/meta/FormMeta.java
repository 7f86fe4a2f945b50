// Stand-in runtime: a form's metadata as read from metadata/<id>.json (see Meta).
package standin.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class FormMeta {
    private final JSONObject json;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();
    private final Map<String, EntryMeta> entries = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final Map<String, JSONObject> operationDefs = new LinkedHashMap<>();

    public FormMeta(JSONObject json) {
        this.json = json;
        EntryMeta.readFields(json, fields, entries);
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (Map.Entry<String, Object> e : c.entrySet()) {
                controls.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (Map.Entry<String, Object> e : ops.entrySet()) {
                Object v = e.getValue();
                JSONObject def = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                JSONArray plugins = v instanceof JSONArray ? (JSONArray) v : def.getJSONArray("plugins");
                operations.put(e.getKey(), plugins == null ? new ArrayList<>() : plugins.toJavaList(String.class));
                operationDefs.put(e.getKey(), def);
            }
        }
    }

    public String getId() { return json.getString("id"); }

    /** Name in zh_CN (the name may also be given as an object of texts per language). */
    public String getName() {
        Object n = json.get("name");
        if (n instanceof JSONObject) {
            return ((JSONObject) n).getString("zh_CN");
        }
        return n == null ? null : n.toString();
    }

    public Object getNameValue() { return json.get("name"); }

    /** bill | base | dynamic. */
    public String getType() { return json.getString("type") == null ? "dynamic" : json.getString("type"); }

    /** App of the form: "appId" in the JSON, else the part of the id before the first '_'. */
    public String getAppId() {
        String app = json.getString("appId");
        if (app != null) {
            return app;
        }
        String id = getId();
        int i = id == null ? -1 : id.indexOf('_');
        return i > 0 ? id.substring(0, i) : id;
    }

    public Map<String, FieldMeta> getFields() { return fields; }

    public Map<String, EntryMeta> getEntries() { return entries; }

    public Map<String, String> getControls() { return controls; }

    public List<String> getPlugins() { return strings("plugins"); }

    public List<String> getListPlugins() { return strings("listPlugins"); }

    /** Operation key -> operation plugin class names. */
    public Map<String, List<String>> getOperations() { return operations; }

    /** Operation key -> its definition when given as an object ({"type", "permission", "plugins", ...}), else empty. */
    public Map<String, JSONObject> getOperationDefs() { return operationDefs; }

    public JSONArray getListData() { return json.getJSONArray("listData"); }

    public JSONObject getJson() { return json; }

    private List<String> strings(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(String.class);
    }
}
