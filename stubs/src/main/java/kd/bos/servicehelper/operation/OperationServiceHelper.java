// Stand-in for the host platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity's operation on objects given by id (or as objects).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.store.Operations;
import standin.store.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] pksOrObjects, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        if (pksOrObjects != null) {
            for (Object o : pksOrObjects) {
                DynamicObject d = o instanceof DynamicObject ? (DynamicObject) o : Store.load(entity, o);
                if (d != null) {
                    objs.add(d);
                }
            }
        }
        return Operations.execute(opKey, entity, objs.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, objs, option);
    }
}
