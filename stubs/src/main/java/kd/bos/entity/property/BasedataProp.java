// Stand-in for the host platform's kd.bos.entity.property.BasedataProp: a reference to one object of a base data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp(String name, String baseEntityId) { super(name, baseEntityId); }
}
