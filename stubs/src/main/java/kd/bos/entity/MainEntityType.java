// Stand-in for the host platform's kd.bos.entity.MainEntityType: the data entity type of a form, built from its metadata (see EntityMetadataCache).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String appId;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name) { super(name); }

    public String getAppId() { return appId; }

    public void setAppId(String appId) { this.appId = appId; }

    /** Every field of the header, its entries and sub-entries, by key. */
    public Map<String, IDataEntityProperty> getFields() { return fields; }
}
