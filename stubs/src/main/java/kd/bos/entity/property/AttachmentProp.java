// Stand-in for the host platform's kd.bos.entity.property.AttachmentProp: an attachment field, multi base data rows referring to bd_attachment objects.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, DynamicObjectType itemType, String baseEntityId) { super(name, itemType, baseEntityId); }
}
