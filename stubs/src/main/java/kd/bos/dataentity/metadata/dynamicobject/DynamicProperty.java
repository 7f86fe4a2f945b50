// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property of a DynamicObjectType; subclasses convert values to their type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private LocaleString displayName;

    public DynamicProperty(String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    @Override
    public LocaleString getDisplayName() { return displayName != null ? displayName : new LocaleString(name); }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    /** The value a new object starts with. */
    public Object getDefaultValue() { return null; }

    /** Converts a value given to set() to the property's type; values it can't convert are kept as given. */
    public Object convert(Object value) { return value; }

    /** The value stored when set() is given value while the property holds current. */
    public Object assign(Object current, Object value) { return convert(value); }

    @Override
    public String toString() { return name; }
}
