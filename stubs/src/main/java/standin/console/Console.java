// Stand-in runtime: the host's part at the start: starts the runtime, reads user commands from a file or standard input, and prints what the user sees after each.
package standin.console;

import com.alibaba.fastjson.JSON;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Rate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.form.FormView;
import standin.form.Forms;
import standin.gcp.GcpServer;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;
import standin.meta.Meta;
import standin.perm.Permissions;
import standin.schedule.Scheduler;

/**
 * Commands (one a line; '#' starts a comment line). They act on the form on top: the last opened one still open.
 * <pre>
 * open &lt;formId&gt; [bill|list|form] [key=value ...]  open a form; values true/false become booleans, {..}/[..] JSON,
 *                                            key="a b" for a value with spaces;
 *                                            pk=&lt;id&gt; opens a stored bill/base object; default mode from the metadata type
 * click &lt;control&gt;             click a control (fires its click listeners)
 * op &lt;operationKey&gt;           click the button / toolbar item of an operation: beforeDoOperation (cancellable), the
 *                              operation (entity operation when bound in the metadata or save/submit/audit/delete on a
 *                              stored entity; refresh, close, returndata; else a form-only operation), afterDoOperation
 * item &lt;itemKey&gt;              same as op
 * confirm yes|no               answer the pending confirm box
 * set &lt;field&gt; &lt;value&gt; [row]    set a field (an entry field at a row); "null" sets null
 * select &lt;row,...&gt; [grid]      select rows of the list or of an entry grid (the first grid unless named)
 * rowclick &lt;row&gt; [grid]        click a row of the list or of an entry grid
 * openrow &lt;row&gt;                double-click a list row: opens its bill
 * hyper &lt;field&gt; &lt;row&gt;          click a hyperlink cell of an entry grid
 * tab &lt;tabKey&gt; [tabControl]     choose a tab page
 * rate &lt;control&gt; &lt;score&gt;       give a score on a rate control
 * upload &lt;control&gt; &lt;file&gt;      upload a file to an attachment panel
 * tick [n]                     n progress ticks (default 1) of the running progress bars of the top form
 * filter &lt;field&gt; &lt;cp&gt; &lt;value&gt;  add a condition in the list's filter panel (in: comma separated values); "filter clear"
 * search [&lt;fields&gt; &lt;keyword&gt;]  search in the list (fields comma separated), with the filter panel's conditions
 * ok                           OK of a lookup list: returns the selected rows to the parent and closes
 * close                        close the top form
 * switch &lt;formId|pageId&gt;       bring an open form to the top
 * list [start [limit]]         rows of the top list (reloads when a page is given)
 * show                         the top form: field values, entries, controls, visibility, rows, pending confirm
 * views                        the open forms
 * query &lt;entity&gt; [field=value ...]   rows of an entity in the store
 * wait [seconds]               wait for background tasks (default 60 s)
 * deny &lt;userId&gt; &lt;permItem&gt;     deny a permission item to a user
 * user &lt;userId&gt;                act as this user
 * gcp &lt;dataDir&gt; [publicKey [appid [userphone]]]  start the content platform replacement and point the code at it
 * service &lt;cloud&gt; &lt;app&gt; &lt;service&gt; &lt;method&gt; [jsonArg ...]  call a micro-service as another app does; prints the result as JSON
 * </pre>
 * An error of a command prints as "! Type: message" (with -Dconsole.trace=true also its stack trace).
 */
public final class Console {
    private final PrintStream out;

    public Console(PrintStream out) { this.out = out; }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        InputStream in = args.length > 0 ? Files.newInputStream(Paths.get(args[0])) : System.in;
        new Console(out).run(new InputStreamReader(in, StandardCharsets.UTF_8));
        System.exit(0);
    }

    public void run(Reader reader) throws Exception {
        BufferedReader r = new BufferedReader(reader);
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                String result = execute(line);
                if (result != null && !result.isEmpty()) out.print(result.endsWith("\n") ? result : result + "\n");
            } catch (Throwable e) {
                Throwable c = e;
                while (c.getCause() != null && (c instanceof java.lang.reflect.InvocationTargetException || c.getMessage() == null)) c = c.getCause();
                out.println("  ! " + c.getClass().getSimpleName() + ": " + c.getMessage());
                if (Boolean.getBoolean("console.trace")) c.printStackTrace(out);
            }
            for (String s : Forms.drain()) out.println("  " + s.replace("\r", "").replace("\n", "\n      "));
        }
    }

    private static List<String> split(String line) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"' && (quoted || cur.length() == 0 || cur.charAt(cur.length() - 1) == '=')) { quoted = !quoted; any = true; continue; }
            if (Character.isWhitespace(ch) && !quoted) {
                if (any || cur.length() > 0) parts.add(cur.toString());
                cur.setLength(0); any = false;
            } else {
                cur.append(ch);
            }
        }
        if (any || cur.length() > 0) parts.add(cur.toString());
        return parts;
    }

    private static FormView top() {
        FormView v = Forms.top();
        if (v == null) throw new IllegalStateException("no form is open");
        return v;
    }

    private static int[] rows(String s) {
        String[] p = s.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].trim());
        return r;
    }

    private static EntryGrid grid(FormView v, String key) {
        if (key != null) {
            Control c = v.getControl(key);
            if (!(c instanceof EntryGrid)) throw new IllegalArgumentException("no entry grid " + key);
            return (EntryGrid) c;
        }
        for (Control c : v.getControls().values()) if (c instanceof EntryGrid) return (EntryGrid) c;
        throw new IllegalArgumentException("no entry grid on " + v.getFormId());
    }

    private static <T extends Control> T control(FormView v, String key, Class<T> type) {
        Control c = v.getControl(key);
        if (!type.isInstance(c)) throw new IllegalArgumentException("no " + type.getSimpleName() + " " + key + " on " + v.getFormId());
        return type.cast(c);
    }

    /** A typed value for a field of the form (by its metadata type). */
    private static Object value(FieldMeta f, String s) throws Exception {
        if ("null".equals(s)) return null;
        String t = f == null ? "text" : f.getType();
        switch (t == null ? "text" : t) {
            case "integer": return Integer.valueOf(s);
            case "long": case "basedata": return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
            case "decimal": return new BigDecimal(s);
            case "boolean": return Boolean.valueOf(s);
            case "date": return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            default: return s;
        }
    }

    private static Object param(String s) {
        if ("true".equals(s) || "false".equals(s)) return Boolean.valueOf(s);
        if (s.startsWith("{") || s.startsWith("[")) return JSON.parse(s);
        return s;
    }

    private static Object token(String s) { return s.matches("-?\\d{1,18}") ? (Object) Long.valueOf(s) : s; }

    public String execute(String line) throws Exception {
        List<String> a = split(line);
        String cmd = a.get(0);
        FormView v;
        switch (cmd) {
            case "open": {
                String id = a.get(1);
                int i = 2;
                String mode = a.size() > 2 && !a.get(2).contains("=") ? a.get(i++) : null;
                FormShowParameter p = Forms.parameter(id, mode);
                for (; i < a.size(); i++) {
                    String kv = a.get(i);
                    int eq = kv.indexOf('=');
                    if (eq < 0) throw new IllegalArgumentException("expected key=value: " + kv);
                    String k = kv.substring(0, eq), val = kv.substring(eq + 1);
                    if ("pk".equals(k) && p instanceof BillShowParameter) ((BillShowParameter) p).setPkId(token(val));
                    else p.setCustomParam(k, param(val));
                }
                Forms.show(p);
                return null;
            }
            case "click": top().click(a.get(1)); return null;
            case "item": case "op": top().invokeOperation(a.get(1)); return null;
            case "confirm": {
                boolean yes = "yes".equalsIgnoreCase(a.get(1)) || "ok".equalsIgnoreCase(a.get(1));
                List<FormView> views = Forms.views();
                for (int i = views.size() - 1; i >= 0; i--) {
                    if (views.get(i).getConfirm() != null) { views.get(i).answer(yes); return null; }
                }
                throw new IllegalStateException("no confirm is pending");
            }
            case "set": {
                v = top();
                String field = a.get(1);
                Object val = value(((standin.form.DataModel) v.getModel()).fieldMeta(field), a.get(2));
                if (a.size() > 3) v.getModel().setValue(field, val, Integer.parseInt(a.get(3)));
                else v.getModel().setValue(field, val);
                return null;
            }
            case "select": {
                v = top();
                int[] r = rows(a.get(1));
                if (v.isList() && a.size() < 3) v.selectListRows(r);
                else grid(v, a.size() > 2 ? a.get(2) : null).selectRows(r, r.length > 0 ? r[0] : -1);
                return null;
            }
            case "rowclick": {
                v = top();
                int row = Integer.parseInt(a.get(1));
                if (v.isList() && a.size() < 3) {
                    v.selectListRows(new int[]{row});
                } else {
                    grid(v, a.size() > 2 ? a.get(2) : null).rowClick(row);
                }
                return null;
            }
            case "openrow": top().openRow(Integer.parseInt(a.get(1))); return null;
            case "hyper": {
                v = top();
                String entry = ((standin.form.DataModel) v.getModel()).entryOf(a.get(1));
                grid(v, entry).hyperLinkClick(a.get(1), Integer.parseInt(a.get(2)));
                return null;
            }
            case "tab": {
                v = top();
                Tab tab = null;
                if (a.size() > 2) tab = control(v, a.get(2), Tab.class);
                else for (Control c : v.getControls().values()) if (c instanceof Tab && tab == null) tab = (Tab) c;
                if (tab == null) throw new IllegalArgumentException("no tab on " + v.getFormId());
                tab.select(a.get(1));
                return null;
            }
            case "rate": {
                String s = a.get(2);
                control(top(), a.get(1), Rate.class).rate(s.contains(".") ? (Number) Double.valueOf(s) : Integer.valueOf(s));
                return null;
            }
            case "upload": {
                AttachmentPanel panel = control(top(), a.get(1), AttachmentPanel.class);
                Path file = Paths.get(a.get(2));
                byte[] bytes = Files.readAllBytes(file);
                String name = file.getFileName().toString();
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new java.io.ByteArrayInputStream(bytes), 3600);
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("name", name);
                att.put("url", url);
                att.put("size", (long) bytes.length);
                att.put("uid", "rc-upload-" + System.nanoTime());
                att.put("status", "success");
                panel.upload(att);
                return null;
            }
            case "tick": {
                v = top();
                int n = a.size() > 1 ? Integer.parseInt(a.get(1)) : 1;
                for (int i = 0; i < n; i++) {
                    for (Control c : new ArrayList<>(v.getControls().values())) if (c instanceof ProgressBar) ((ProgressBar) c).tick();
                }
                return null;
            }
            case "filter": {
                v = top();
                if ("clear".equals(a.get(1))) { v.clearColumnFilters(); return null; }
                String cp = a.get(2);
                Object val;
                if (cp.toLowerCase().contains("in")) {
                    List<Object> vals = new ArrayList<>();
                    for (String s : a.get(3).split(",")) vals.add(token(s.trim()));
                    val = vals;
                } else {
                    val = token(a.get(3));
                }
                v.addColumnFilter(a.get(1), cp, val);
                return null;
            }
            case "search": top().search(a.size() > 2 ? a.get(1) : null, a.size() > 2 ? a.get(2) : null); return null;
            case "ok": top().returnSelection(); return null;
            case "close": top().close(); return null;
            case "switch": if (Forms.activate(a.get(1)) == null) throw new IllegalArgumentException("no open form " + a.get(1)); return null;
            case "list": {
                v = top();
                if (!v.isList()) throw new IllegalStateException(v.getFormId() + " is not a list");
                if (a.size() > 1) {
                    v.setPage(Integer.parseInt(a.get(1)), a.size() > 2 ? Integer.parseInt(a.get(2)) : 20);
                    v.loadList();
                }
                return v.describeRows();
            }
            case "show": return top().describe();
            case "views": {
                StringBuilder sb = new StringBuilder();
                for (FormView f : Forms.views()) sb.append("  ").append(f.getFormId()).append(f.isList() ? " (list)" : "").append(" page ").append(f.getPageId())
                        .append(f.getParentView() == null ? "" : " parent " + ((FormView) f.getParentView()).getFormId()).append('\n');
                return sb.toString();
            }
            case "query": {
                String entity = a.get(1);
                FormMeta meta = Meta.form(entity);
                if (meta == null) throw new IllegalArgumentException("no metadata for " + entity);
                StringBuilder fields = new StringBuilder("id");
                for (Map.Entry<String, FieldMeta> f : meta.getFields().entrySet()) {
                    String t = f.getValue().getType();
                    if (!"mulbasedata".equals(t) && !"attachment".equals(t) && !"id".equalsIgnoreCase(f.getKey())) fields.append(',').append(f.getKey());
                }
                List<QFilter> filters = new ArrayList<>();
                for (int i = 2; i < a.size(); i++) {
                    String kv = a.get(i);
                    int eq = kv.indexOf('=');
                    filters.add(new QFilter(kv.substring(0, eq), "=", token(kv.substring(eq + 1))));
                }
                DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields.toString(), filters.toArray(new QFilter[0]));
                StringBuilder sb = new StringBuilder("  " + rows.size() + " rows\n");
                for (DynamicObject o : rows) sb.append("   ").append(Forms.rowText(o)).append('\n');
                return sb.toString();
            }
            case "wait": {
                long secs = a.size() > 1 ? Long.parseLong(a.get(1)) : 60;
                return Scheduler.awaitAll(secs * 1000) ? "  background tasks done" : "  background tasks still running";
            }
            case "deny": Permissions.deny(Long.parseLong(a.get(1)), a.get(2)); return null;
            case "user": RequestContext.get().setCurrUserId(Long.parseLong(a.get(1))); return null;
            case "service": { // another app's call: service <cloud> <app> <service> <method> [jsonArg ...] (a JSON object arg is a Map)
                Object[] args = new Object[a.size() - 5];
                for (int i = 5; i < a.size(); i++) args[i - 5] = JSON.parse(a.get(i));
                Object r = kd.bos.servicehelper.DispatchServiceHelper.invokeBizService(a.get(1), a.get(2), a.get(3), a.get(4), args);
                return "  returns " + JSON.toJSONString(r);
            }
            case "gcp": {
                String key = a.size() > 2 ? a.get(2) : "standin-public-key";
                GcpServer server = GcpServer.start(0, Paths.get(a.get(1)), key);
                Map<String, Object> cfg = new HashMap<>();
                cfg.put("url", "http://127.0.0.1:" + server.getPort());
                cfg.put("appid", a.size() > 3 ? a.get(3) : "cc");
                cfg.put("publickey", key);
                cfg.put("userphone", a.size() > 4 ? a.get(4) : "0");
                System.setProperty("gcp.env.config", JSON.toJSONString(cfg));
                return "  content platform on port " + server.getPort();
            }
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

}
