// Stand-in for the host platform's kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty: a property referring to one object of another entity (kept by id, read back as the object).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private final String baseEntityId;

    public DynamicComplexProperty(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    /** Id of the referenced entity (form id). */
    public String getBaseEntityId() { return baseEntityId; }
}
