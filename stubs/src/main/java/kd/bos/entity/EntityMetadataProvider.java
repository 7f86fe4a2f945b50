// Stand-in for the host platform's kd.bos.entity.EntityMetadataProvider: gives the data entity type of a form (from EntityMetadataCache).
package kd.bos.entity;

public class EntityMetadataProvider {
    public MainEntityType getDataEntityType(String formId) {
        return EntityMetadataCache.getDataEntityType(formId);
    }
}
