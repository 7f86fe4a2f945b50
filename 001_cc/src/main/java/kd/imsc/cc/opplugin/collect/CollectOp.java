/*
 * Adds or removes the current user's "collect" record for a content number inside the operation
 * transaction. Two option variables drive it: the content number and the isCollect flag. One
 * filter on content, user and type is built for all steps: the existence check, the insert guard
 * and the key query before deletion. A blank content number makes the operation do nothing.
 */
package kd.imsc.cc.opplugin.collect;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang.StringUtils;

public class CollectOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String contentNumber = getOption().getVariableValue("contentNumber");
        String collect = getOption().getVariableValue("isCollect");
        // Only the exact string "true" means add; a missing or different value is treated as a
        // request to remove.
        boolean isCollect = StringUtils.equals(collect,"true");
        if (StringUtils.isNotBlank(contentNumber)) {
            collect(contentNumber,RequestContext.get().getCurrUserId(),isCollect);
        }
    }

    private static void collect(String contentNumber,Long userId,boolean isCollect) {
        // The same filter feeds both the existence check and the primary-key query, so the remove
        // step targets exactly the records the check counted.
        QFilter qFilter = new QFilter("contentinfo", "=", contentNumber)
                .and("user", "=", userId)
                .and("type", "=", "collect");
        boolean exists = QueryServiceHelper.exists("cc_pack_record", qFilter.toArray());
        if (isCollect) {
            // Skipping the insert when a record already exists keeps repeated collect requests
            // from creating duplicate rows for one user and content.
            if (!exists) {
                DynamicObject recordObject =
                        BusinessDataServiceHelper.newDynamicObject("cc_pack_record");
                recordObject.set("user", userId);
                recordObject.set("contentinfo", contentNumber);
                recordObject.set("type", "collect");
                SaveServiceHelper.saveOperate("cc_pack_record",
                        new DynamicObject[] {recordObject}, OperateOption.create());
            }
        } else {
            if (exists) {
                // Keys are fetched again rather than reused from the existence check, because
                // exists only returns a boolean.
                List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("cc_pack_record",
                        qFilter.toArray(), null, -1);
                // Guards against the matching record disappearing between the existence check and
                // the key query, which would otherwise pass an empty key array to the delete
                // operation.
                if (!CollectionUtils.isEmpty(pkIds)) {
                    OperationServiceHelper.executeOperate("delete", "cc_pack_record",
                            pkIds.toArray(), OperateOption.create());
                }
            }
        }
    }

}
