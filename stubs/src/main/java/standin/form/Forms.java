// Stand-in runtime: the open forms of the session: opens forms by parameter, keeps them by page id, and records what the user sees.
package standin.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public final class Forms {
    private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
    private static final Map<String, FormShowParameter> PREPARED = new HashMap<>();
    private static final List<String> SEEN = new ArrayList<>();

    private Forms() { }

    /**
     * The parameter to open a form by id: mode "list" (a list of the entity), "bill" (a bill or base data form),
     * "form" (a form); null takes "bill" for stored entities (bill/base) and "form" for the others.
     */
    public static FormShowParameter parameter(String formId, String mode) {
        standin.meta.FormMeta meta = standin.meta.Meta.form(formId);
        if (meta == null) throw new IllegalArgumentException("no metadata for form " + formId);
        boolean stored = "bill".equals(meta.getType()) || "base".equals(meta.getType());
        if (mode == null) mode = stored ? "bill" : "form";
        FormShowParameter p;
        if ("list".equals(mode)) {
            kd.bos.list.ListShowParameter lp = new kd.bos.list.ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(formId);
            return lp;
        } else if ("bill".equals(mode)) {
            p = "base".equals(meta.getType()) ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        return p;
    }

    /** Opens a form by id (mode as in {@link #parameter}) with these custom params. */
    public static FormView open(String formId, String mode, Map<String, Object> customParams) {
        FormShowParameter p = parameter(formId, mode);
        if (customParams != null) p.getCustomParams().putAll(customParams);
        return show(p);
    }

    /** Opens a form with no parent (as the user opening it from a menu). */
    public static FormView show(FormShowParameter p) { return show(p, null); }

    /** Opens a form: creates its plugins and fires its opening events. */
    public static FormView show(FormShowParameter p, FormView parent) {
        FormView v = new FormView(p, parent);
        synchronized (Forms.class) { PAGES.put(v.getPageId(), v); }
        log(v.getFormId(), "opened" + (parent == null ? "" : " from " + parent.getFormId()) + " [" + p.getOpenStyle().getShowType() + "]"
                + (p.getCustomParams().isEmpty() ? "" : " params " + text(p.getCustomParams())));
        v.open();
        return v;
    }

    static void closed(FormView v) {
        synchronized (Forms.class) { PAGES.remove(v.getPageId()); }
        log(v.getFormId(), "closed" + (v.getReturnData() == null ? "" : ", returned " + text(v.getReturnData())));
    }

    public static synchronized FormView view(String pageId) { return pageId == null ? null : PAGES.get(pageId); }

    /** The open forms, the last opened last. */
    public static synchronized List<FormView> views() { return new ArrayList<>(PAGES.values()); }

    /** The form the user works in: the last opened one still open. */
    public static synchronized FormView top() {
        FormView top = null;
        for (FormView v : PAGES.values()) top = v;
        return top;
    }

    /** Brings an open form (by page id or form id) to the top. */
    public static synchronized FormView activate(String idOrPage) {
        FormView found = PAGES.get(idOrPage);
        if (found == null) for (FormView v : PAGES.values()) if (v.getFormId().equals(idOrPage)) found = v;
        if (found != null) { PAGES.remove(found.getPageId()); PAGES.put(found.getPageId(), found); }
        return found;
    }

    /** Gives a parameter a page id so that it can be opened later on the server side (batchInvokeAction loadData). */
    public static synchronized void prepare(FormShowParameter p) {
        if (p.getPageId() == null) p.setPageId(java.util.UUID.randomUUID().toString().replace("-", ""));
        PREPARED.put(p.getPageId(), p);
    }

    /**
     * Server-side actions on a page, as a JSON array of {key, methodName, args}: "loadData" opens a prepared page;
     * "itemClick" with args [itemKey, operationKey] runs the operation ("close" closes the page).
     */
    public static Object batchInvokeAction(String pageId, String actions) {
        for (Object o : JSON.parseArray(actions)) {
            JSONObject a = (JSONObject) o;
            String method = a.getString("methodName");
            if ("loadData".equals(method)) {
                FormShowParameter p;
                synchronized (Forms.class) { p = PREPARED.remove(pageId); }
                if (p != null && view(pageId) == null) show(p, null);
            } else if ("itemClick".equals(method)) {
                FormView v = view(pageId);
                JSONArray args = a.getJSONArray("args");
                String op = args != null && args.size() > 1 ? args.getString(1) : null;
                if (v != null && op != null) {
                    if ("close".equals(op)) v.close(); else v.invokeOperation(op);
                }
            }
        }
        return null;
    }

    public static void log(String formId, String what) {
        synchronized (SEEN) { SEEN.add("[" + formId + "] " + what); }
    }

    /** What the user saw since the last call. */
    public static List<String> drain() {
        synchronized (SEEN) {
            List<String> out = new ArrayList<>(SEEN);
            SEEN.clear();
            return out;
        }
    }

    public static synchronized void reset() {
        PAGES.clear();
        PREPARED.clear();
        synchronized (SEEN) { SEEN.clear(); }
    }

    // ------------------------------------------------------------------ display of values

    /** A row as "field=value ..." over the properties of its type. */
    public static String rowText(DynamicObject o) { return row(o).trim(); }

    static String row(DynamicObject o) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v != null && !"".equals(v) && !(v instanceof Collection && ((Collection<?>) v).isEmpty())) {
                sb.append(' ').append(p.getName()).append('=').append(text(v));
            }
        }
        return sb.toString();
    }

    public static String text(Object v) {
        if (v == null) return "null";
        if (v instanceof DynamicObjectCollection) {
            StringBuilder sb = new StringBuilder("[");
            for (DynamicObject o : (DynamicObjectCollection) v) sb.append(sb.length() > 1 ? ", " : "").append(text(o));
            return sb.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.containsProperty("number") ? o.get("number") : null;
            Object name = o.containsProperty("name") ? o.get("name") : null;
            Object pk = o.getPkValue();
            if (pk == null && number == null && name == null) return "{" + row(o).trim() + "}";
            return (number != null ? number : pk) + (name != null ? "(" + text(name) + ")" : "");
        }
        if (v instanceof LocaleString) return ((LocaleString) v).getLocaleValue();
        if (v instanceof Date) return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        if (v instanceof String) {
            String s = ((String) v).replace("\r", "\\r").replace("\n", "\\n");
            return s.length() > 200 ? s.substring(0, 200) + "...(" + s.length() + " chars)" : s;
        }
        if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
            try {
                String s = JSON.toJSONString(v);
                return s.length() > 300 ? s.substring(0, 300) + "...(" + s.length() + " chars)" : s;
            } catch (RuntimeException e) {
                return v.toString();
            }
        }
        return v.toString();
    }
}
