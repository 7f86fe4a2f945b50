// Stand-in runtime: the data model of one open form: header values on the data entity, entry values by row (the focused row when no row is given).
package standin.form;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import standin.meta.EntryMeta;
import standin.meta.FieldMeta;
import standin.meta.FormMeta;

public class DataModel implements IDataModel {
    private final FormView view;
    private final FormMeta meta;
    private DynamicObject dataEntity;

    public DataModel(FormView view, FormMeta meta, DynamicObject dataEntity) {
        this.view = view;
        this.meta = meta;
        this.dataEntity = dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) { this.dataEntity = dataEntity; }

    @Override
    public DynamicObject getDataEntity() { return dataEntity; }

    /** The entry holding a field (first level), or null for a header field. */
    public String entryOf(String field) {
        if (meta == null || meta.getEntries() == null || field == null) return null;
        for (Map.Entry<String, EntryMeta> e : meta.getEntries().entrySet()) {
            for (String f : e.getValue().getFields().keySet()) {
                if (f.equalsIgnoreCase(field)) return e.getKey();
            }
        }
        return null;
    }

    public boolean isEntry(String key) {
        if (meta == null || meta.getEntries() == null || key == null) return false;
        for (String k : meta.getEntries().keySet()) if (k.equalsIgnoreCase(key)) return true;
        return false;
    }

    public FieldMeta fieldMeta(String key) {
        if (meta == null || key == null) return null;
        for (Map.Entry<String, FieldMeta> f : meta.getFields().entrySet()) if (f.getKey().equalsIgnoreCase(key)) return f.getValue();
        String entry = entryOf(key);
        if (entry != null) {
            for (Map.Entry<String, FieldMeta> f : meta.getEntries().get(entry).getFields().entrySet()) if (f.getKey().equalsIgnoreCase(key)) return f.getValue();
        }
        return null;
    }

    /** The focused row of an entry: the focus of its grid (-1 when none). */
    public int focusRow(String entry) {
        Control c = view.getControl(entry);
        return c instanceof EntryGrid ? ((EntryGrid) c).getFocusRow() : -1;
    }

    @Override
    public Object getValue(String key) {
        if (isEntry(key)) return getEntryEntity(key);
        String entry = entryOf(key);
        if (entry != null) {
            int row = focusRow(entry);
            DynamicObjectCollection rows = getEntryEntity(entry);
            return row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) return dataEntity.get(key);
        return getEntryEntity(entry).get(rowIndex).get(key);
    }

    /**
     * Values are set straight on the data entity or the focused row, and no propertyChanged event
     * reaches the form plugins, unlike the platform's model, whose setValue fires it.
     */
    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry != null) {
            int row = focusRow(entry);
            DynamicObjectCollection rows = getEntryEntity(entry);
            if (row >= 0 && row < rows.size()) rows.get(row).set(key, value);
            return;
        }
        dataEntity.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            dataEntity.set(key, value);
        } else {
            getEntryEntity(entry).get(rowIndex).set(key, value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }
}
