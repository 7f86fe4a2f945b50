// Stand-in for the host platform's kd.bos.dataentity.metadata.IDataEntityProperty: a property of a data entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();
}
