// Stand-in for the host platform's kd.bos.servicehelper.MetadataServiceHelper: the data entity type of a form.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
