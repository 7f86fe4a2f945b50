// Stand-in runtime: one field of a form's metadata (key, type, referenced entity, optional display name).
package standin.meta;

import com.alibaba.fastjson.JSONObject;

public class FieldMeta {
    private final String key;
    private final String type;
    private final String entity;
    private final Object name;

    public FieldMeta(String key, Object def) {
        this.key = key;
        if (def instanceof JSONObject) {
            JSONObject o = (JSONObject) def;
            this.type = o.getString("type");
            this.entity = o.getString("entity");
            this.name = o.get("name");
        } else {
            this.type = def == null ? "text" : def.toString();
            this.entity = null;
            this.name = null;
        }
    }

    public String getKey() { return key; }

    /** text, long, integer, date, decimal, boolean, multilang, basedata, assistant, mulbasedata, attachment. */
    public String getType() { return type; }

    /** Referenced entity of a basedata / mulbasedata / attachment field (attachment: bd_attachment when not given). */
    public String getEntity() {
        if (entity == null && "attachment".equals(type)) {
            return "bd_attachment";
        }
        return entity;
    }

    /** Display name: a String (zh_CN) or a JSON object of texts per language; null when not given. */
    public Object getName() { return name; }
}
