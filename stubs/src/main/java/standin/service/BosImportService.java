// Stand-in runtime: the platform's importService as the install job calls it (start an Excel import on an opened import page).
package standin.service;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.files.FileStore;
import standin.form.FormView;
import standin.form.Forms;
import standin.meta.EntryMeta;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;
import standin.meta.Meta;
import standin.store.Operations;

/**
 * Reads sheet 0 of the workbook at the page's custom param Url: row index 2 holds the field keys ("field",
 * "basedata.number", "entry.field"), data rows start at index 4. Rows are matched to stored objects of BillFormId on
 * KeyFields and saved through the OpSave operation as Type says (new: insert only; override: update only; else both);
 * a row with empty key cells adds its entry cells to the object above. The bos_importlog row gets importstatus "1",
 * total, failed and data {"progress","filePath","info":{"billhead":{total, failed, errors, message}}}; the page cache
 * Cached_Import_Logger holds the progress while it runs.
 */
public class BosImportService {

    public void startImport(String pageId, String logId) {
        FormView view = Forms.view(pageId);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(logId), "bos_importlog");
        if (view == null || log == null) {
            throw new IllegalStateException("no import page " + pageId + " or no import log " + logId);
        }
        FormShowParameter p = view.getFormShowParameter();
        String url = String.valueOf(p.getCustomParam("Url"));
        List<String> errors = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        int total = 0;
        int failed = 0;
        try {
            List<Map<String, String>> rows = read(FileStore.read(url));
            String entity = (String) p.getCustomParam("BillFormId");
            FormMeta meta = Meta.form(entity);
            if (meta == null) {
                throw new IllegalArgumentException("no entity " + entity);
            }
            String type = String.valueOf(p.getCustomParam("Type"));
            String opSave = p.getCustomParam("OpSave") == null ? "save" : (String) p.getCustomParam("OpSave");
            boolean overrideEntry = "true".equals(String.valueOf(p.getCustomParam("OverrideEntry")));
            List<String> keys = new ArrayList<>();
            for (String k : String.valueOf(p.getCustomParam("KeyFields")).split(",")) {
                if (!k.trim().isEmpty()) {
                    keys.add(k.trim());
                }
            }
            // group the rows: a row with all key cells empty belongs to the object above (more entry rows)
            List<List<Map<String, String>>> groups = new ArrayList<>();
            for (Map<String, String> row : rows) {
                boolean keyed = false;
                for (String k : keys) {
                    keyed |= !cell(row, k).isEmpty();
                }
                if (keyed || groups.isEmpty()) {
                    groups.add(new ArrayList<>());
                }
                groups.get(groups.size() - 1).add(row);
            }
            int done = 0;
            for (List<Map<String, String>> group : groups) {
                total++;
                int line = rows.indexOf(group.get(0)) + 5;
                try {
                    DynamicObject obj = find(entity, keys, group.get(0));
                    if (obj != null && "new".equals(type)) {
                        throw new IllegalArgumentException("数据已存在：" + keyText(keys, group.get(0)));
                    }
                    if (obj == null && "override".equals(type)) {
                        throw new IllegalArgumentException("数据不存在：" + keyText(keys, group.get(0)));
                    }
                    boolean isNew = obj == null;
                    if (isNew) {
                        obj = BusinessDataServiceHelper.newDynamicObject(entity);
                    }
                    List<String> cleared = new ArrayList<>();
                    for (Map<String, String> row : group) {
                        fill(obj, meta, row, overrideEntry && !isNew, cleared);
                    }
                    OperationResult r = Operations.execute(opSave, entity, new DynamicObject[]{obj}, null);
                    if (!r.isSuccess()) {
                        throw new IllegalArgumentException(r.getMessage());
                    }
                    messages.add(keyText(keys, group.get(0)) + (isNew ? "，新增成功" : "，更新成功"));
                } catch (RuntimeException e) {
                    failed++;
                    errors.add("第" + line + "行：" + e.getMessage());
                }
                done++;
                progress(view, done * 100 / groups.size());
            }
        } catch (Exception e) {
            errors.add("引入文件读取失败：" + e.getMessage());
        }
        JSONObject billhead = new JSONObject(true);
        billhead.put("errors", errors);
        billhead.put("total", total);
        billhead.put("failed", failed);
        billhead.put("message", messages);
        JSONObject info = new JSONObject(true);
        info.put("billhead", billhead);
        JSONObject data = new JSONObject(true);
        data.put("progress", "100");
        data.put("filePath", url);
        data.put("info", info);
        progress(view, 100);
        log.set("data", data.toJSONString());
        log.set("total", total);
        log.set("failed", failed);
        log.set("importstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static void progress(FormView view, int progress) {
        JSONObject c = new JSONObject();
        c.put("progress", String.valueOf(progress));
        view.getPageCache().put("Cached_Import_Logger", c.toJSONString());
    }

    /** Data rows of sheet 0 as field key -> cell text. */
    private static List<Map<String, String>> read(byte[] bytes) throws java.io.IOException {
        List<Map<String, String>> out = new ArrayList<>();
        DataFormatter f = new DataFormatter();
        try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(2);
            if (head == null) {
                throw new IllegalArgumentException("第3行没有字段标识");
            }
            for (int i = 4; i <= sheet.getLastRowNum(); i++) {
                Row r = sheet.getRow(i);
                if (r == null) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                boolean any = false;
                for (Cell h : head) {
                    String key = f.formatCellValue(h).trim();
                    if (!key.isEmpty()) {
                        String v = f.formatCellValue(r.getCell(h.getColumnIndex())).trim();
                        row.put(key, v);
                        any |= !v.isEmpty();
                    }
                }
                if (any) {
                    out.add(row);
                }
            }
        }
        return out;
    }

    private static String cell(Map<String, String> row, String key) {
        String v = row.get(key);
        if (v == null) {
            v = row.get(key + ".number");
        }
        return v == null ? "" : v;
    }

    private static String keyText(List<String> keys, Map<String, String> row) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(sb.length() == 0 ? "" : ",").append(k).append(':').append(cell(row, k));
        }
        return sb.toString();
    }

    private static DynamicObject find(String entity, List<String> keys, Map<String, String> row) {
        if (keys.isEmpty()) {
            return null;
        }
        List<QFilter> fs = new ArrayList<>();
        for (String k : keys) {
            String v = cell(row, k);
            if ("id".equals(k)) {
                if (v.isEmpty()) {
                    return null;
                }
                fs.add(new QFilter("id", "=", Long.valueOf(v)));
            } else {
                fs.add(new QFilter(row.containsKey(k) ? k : k + ".number", "=", v));
            }
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", fs.toArray(new QFilter[0]));
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }

    /** Sets the head cells of a row (or, for "entry.field" cells, adds an entry row). */
    private static void fill(DynamicObject obj, FormMeta meta, Map<String, String> row, boolean clearEntries, List<String> cleared) {
        Map<String, DynamicObject> entryRows = new LinkedHashMap<>();
        for (Map.Entry<String, String> c : row.entrySet()) {
            String key = c.getKey();
            String v = c.getValue();
            int dot = key.indexOf('.');
            String head = dot < 0 ? key : key.substring(0, dot);
            String rest = dot < 0 ? null : key.substring(dot + 1);
            EntryMeta entry = meta.getEntries().get(head);
            if (entry != null && rest != null) {
                if (v.isEmpty()) {
                    continue;
                }
                DynamicObject er = entryRows.get(head);
                if (er == null) {
                    DynamicObjectCollection coll = obj.getDynamicObjectCollection(head);
                    if (clearEntries && !cleared.contains(head)) {
                        coll.clear();
                        cleared.add(head);
                    }
                    er = coll.addNew();
                    entryRows.put(head, er);
                }
                int d2 = rest.indexOf('.');
                String f = d2 < 0 ? rest : rest.substring(0, d2);
                set(er, entry.getFields().get(f), f, d2 < 0 ? null : rest.substring(d2 + 1), v);
            } else if (meta.getFields().containsKey(head)) {
                set(obj, meta.getFields().get(head), head, rest, v);
            } else if (!"id".equals(head)) {
                throw new IllegalArgumentException("字段不存在：" + key);
            }
        }
    }

    private static void set(DynamicObject o, FieldMeta fm, String field, String refField, String v) {
        if (fm == null) {
            throw new IllegalArgumentException("字段不存在：" + field);
        }
        String type = fm.getType();
        if (v.isEmpty()) {
            if (!"basedata".equals(type) && !"mulbasedata".equals(type)) {
                o.set(field, null);
            }
            return;
        }
        switch (type) {
            case "basedata":
                o.set(field, ref(fm.getEntity(), refField, v));
                break;
            case "mulbasedata":
                DynamicObjectCollection coll = o.getDynamicObjectCollection(field);
                coll.clear();
                for (String one : v.split(",")) {
                    coll.addNew().set("fbasedataid", ref(fm.getEntity(), refField, one.trim()));
                }
                break;
            case "multilang":
                o.set(field, new LocaleString(v));
                break;
            case "integer":
                o.set(field, Integer.valueOf(v));
                break;
            case "long":
                o.set(field, Long.valueOf(v));
                break;
            case "decimal":
                o.set(field, new BigDecimal(v));
                break;
            case "boolean":
                o.set(field, "true".equalsIgnoreCase(v) || "1".equals(v) || "是".equals(v));
                break;
            case "date":
                try {
                    o.set(field, new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v));
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException(field + "：日期格式不正确 " + v);
                }
                break;
            default:
                o.set(field, v);
        }
    }

    private static DynamicObject ref(String entity, String refField, String v) {
        String by = refField == null ? "number" : refField;
        Object value = "id".equals(by) ? (Object) Long.valueOf(v) : v;
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(by, "=", value)});
        if (found.length == 0) {
            throw new IllegalArgumentException(Meta.form(entity) == null ? entity : Meta.form(entity).getName() + "“" + v + "”不存在");
        }
        return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }
}
