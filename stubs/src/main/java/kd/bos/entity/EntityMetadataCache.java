// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: data entity types and operations built from the forms' metadata JSON (standin.meta.Meta), cached.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import standin.meta.EntryMeta;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;
import standin.meta.Meta;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of a form; throws KDException when the form has no metadata. */
    public static MainEntityType getDataEntityType(String formId) {
        MainEntityType t = formId == null ? null : TYPES.get(formId);
        if (t != null) {
            return t;
        }
        FormMeta fm = Meta.form(formId);
        if (fm == null) {
            throw new KDException("The metadata of form \"" + formId + "\" does not exist.");
        }
        t = build(fm);
        MainEntityType prev = TYPES.putIfAbsent(formId, t);
        return prev != null ? prev : t;
    }

    /**
     * The row type named by a path: "form" gives the form's type, "form.entry" an entry's row type,
     * "form.entry.subentry" a sub-entry's; null when there is no such entry.
     */
    public static DynamicObjectType getSubDataEntityType(String path) {
        String[] parts = path.split("\\.");
        DynamicObjectType t = getDataEntityType(parts[0]);
        for (int i = 1; i < parts.length && t != null; i++) {
            IDataEntityProperty p = t.getProperty(parts[i]);
            t = p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
        }
        return t;
    }

    /** The form's operations: maps with "key", "type", optional "permission" and "parameter" {"plugins": [{"Enabled", "ClassName"}]}. */
    public static List<Map<String, Object>> getDataEntityOperate(String formId) {
        FormMeta fm = Meta.form(formId);
        if (fm == null) {
            return null;
        }
        List<Map<String, Object>> ops = new ArrayList<>();
        for (String key : fm.getOperations().keySet()) {
            ops.add(operate(fm, key));
        }
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String formId, String opKey) {
        FormMeta fm = Meta.form(formId);
        return fm == null || !fm.getOperations().containsKey(opKey) ? null : operate(fm, opKey);
    }

    public static DataEntityOperations getDataEntityOperations(String formId) {
        Map<String, String> keyByType = new LinkedHashMap<>();
        List<Map<String, Object>> ops = getDataEntityOperate(formId);
        if (ops != null) {
            for (Map<String, Object> op : ops) {
                keyByType.putIfAbsent((String) op.get("type"), (String) op.get("key"));
            }
        }
        return new DataEntityOperations(keyByType);
    }

    private static Map<String, Object> operate(FormMeta fm, String key) {
        JSONObject def = fm.getOperationDefs().get(key);
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("key", key);
        op.put("type", def.getString("type") != null ? def.getString("type") : key);
        if (def.containsKey("permission")) {
            op.put("permission", def.getString("permission"));
        }
        ArrayList<LinkedHashMap<String, Object>> plugins = new ArrayList<>();
        for (String cls : fm.getOperations().get(key)) {
            LinkedHashMap<String, Object> p = new LinkedHashMap<>();
            p.put("Enabled", Boolean.TRUE);
            p.put("ClassName", cls);
            plugins.add(p);
        }
        LinkedHashMap<String, Object> parameter = new LinkedHashMap<>();
        parameter.put("plugins", plugins);
        op.put("parameter", parameter);
        return op;
    }

    // ---------------------------------------------------------------- building types from metadata

    static LocaleString localeName(Object name, String fallback) {
        if (name instanceof Map) {
            LocaleString ls = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) name).entrySet()) {
                ls.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
            return ls;
        }
        LocaleString ls = new LocaleString();
        ls.put("zh_CN", name != null ? name.toString() : fallback);
        return ls;
    }

    private static MainEntityType build(FormMeta fm) {
        MainEntityType t = new MainEntityType(fm.getId());
        t.setDisplayName(localeName(fm.getNameValue(), fm.getId()));
        t.setAppId(fm.getAppId());
        addPk(t, "id", fm.getFields());
        addFields(t, t, fm.getFields(), fm.getEntries());
        return t;
    }

    private static void addPk(DynamicObjectType t, String name, Map<String, FieldMeta> declared) {
        if (declared == null || !declared.containsKey(name)) {
            LongProp pk = new LongProp(name);
            t.registerProperty(pk);
            t.setPrimaryKey(pk);
        }
    }

    private static void addFields(MainEntityType main, DynamicObjectType t, Map<String, FieldMeta> fields, Map<String, EntryMeta> entries) {
        for (FieldMeta f : fields.values()) {
            DynamicProperty p = property(f);
            p.setDisplayName(localeName(f.getName(), f.getKey()));
            t.registerProperty(p);
            if ("id".equalsIgnoreCase(f.getKey()) && t.getPrimaryKey() == null) {
                t.setPrimaryKey(p);
            }
            main.getFields().putIfAbsent(f.getKey(), p);
        }
        for (EntryMeta e : entries.values()) {
            EntryType et = new EntryType(e.getKey());
            et.setDisplayName(localeName(e.getName(), e.getKey()));
            addPk(et, "id", e.getFields());
            if (!e.getFields().containsKey("seq")) {
                et.registerProperty(new IntegerProp("seq"));
            }
            addFields(main, et, e.getFields(), e.getEntries());
            EntryProp ep = new EntryProp(e.getKey(), et);
            ep.setDisplayName(et.getDisplayName());
            t.registerProperty(ep);
        }
    }

    private static DynamicProperty property(FieldMeta f) {
        String type = f.getType() == null ? "text" : f.getType().toLowerCase();
        switch (type) {
            case "long": return new LongProp(f.getKey());
            case "integer": case "int": return new IntegerProp(f.getKey());
            case "date": case "datetime": return new DateProp(f.getKey());
            case "decimal": case "amount": case "qty": return new DecimalProp(f.getKey());
            case "boolean": case "checkbox": return new BooleanProp(f.getKey());
            case "multilang": case "mulilangtext": return new MuliLangTextProp(f.getKey());
            case "basedata": return new BasedataProp(f.getKey(), f.getEntity());
            case "assistant": return new AssistantProp(f.getKey(), f.getEntity());
            case "mulbasedata": return new MulBasedataProp(f.getKey(), rowType(f), f.getEntity());
            case "attachment": return new AttachmentProp(f.getKey(), rowType(f), f.getEntity());
            default: return new TextProp(f.getKey());
        }
    }

    private static DynamicObjectType rowType(FieldMeta f) {
        DynamicObjectType rt = new DynamicObjectType(f.getKey());
        LongProp pk = new LongProp("pkid");
        rt.registerProperty(pk);
        rt.setPrimaryKey(pk);
        rt.registerProperty(new BasedataProp("fbasedataid", f.getEntity()));
        return rt;
    }
}
