// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: the data of an open form: field values, entry rows, the data entity.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String key);
    Object getValue(String key, int rowIndex);
    void setValue(String key, Object value);
    void setValue(String key, Object value, int rowIndex);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getDataEntity();
}
