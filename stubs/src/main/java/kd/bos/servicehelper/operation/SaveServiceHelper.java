// Stand-in for the host platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores objects directly, or through the save operation (saveOperate).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import standin.store.Operations;
import standin.store.Store;

public class SaveServiceHelper {
    /** Stores the objects (new ids for new ones); returns them, as a DynamicObject[]. */
    public static Object[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        DynamicObject[] a = new DynamicObject[objs.length];
        for (int i = 0; i < objs.length; i++) {
            a[i] = (DynamicObject) objs[i];
        }
        return Store.save(a);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute("save", entity, objs, option);
    }
}
