// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject (a form's header, an entry, a multi base data row or a query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private IDataEntityProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    @Override
    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }

    public IDataEntityProperty getProperty(String name) { return properties.get(name); }

    public DynamicProperty registerProperty(DynamicProperty p) {
        properties.add(p);
        return p;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(IDataEntityProperty primaryKey) { this.primaryKey = primaryKey; }

    @Override
    public DynamicObject createInstance() { return new DynamicObject(this); }

    @Override
    public String toString() { return name; }
}
