// Stand-in for the host platform's kd.bos.orm.ORM: creates new objects of a form ("form") or of an entry's rows ("form.entry[.subentry]").
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

public class ORM {
    public static ORM create() { return new ORM(); }

    public DynamicObject newDynamicObject(String entityName) {
        DynamicObjectType t = EntityMetadataCache.getSubDataEntityType(entityName);
        if (t == null) {
            throw new KDException("The entity \"" + entityName + "\" does not exist.");
        }
        return new DynamicObject(t);
    }
}
