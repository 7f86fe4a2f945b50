// Stand-in for the host platform's kd.bos.servicehelper.operation.DeleteServiceHelper: deletes stored objects by ids or by filter.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.store.Store;

public class DeleteServiceHelper {
    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1);
        return Store.delete(entity, pks);
    }
}
