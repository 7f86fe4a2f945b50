// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObjectCollection: rows of one type (entry rows, multi base data rows, query rows).
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    @JSONField(serialize = false)
    public DynamicObjectType getDynamicObjectType() { return type; }

    @JSONField(serialize = false)
    public DynamicObject getParent() { return parent; }

    /** The top object holding these rows. */
    @JSONField(serialize = false)
    public DynamicObject getRootEntity() {
        DynamicObject o = parent;
        while (o != null && o.getParent() != null) {
            o = o.getParent();
        }
        return o;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        // entry rows are numbered from 1 as they are added, as the host does
        if (row != null && row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
            row.set("seq", size() + 1);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            add(r);
        }
        return !rows.isEmpty();
    }
}
