/*
 * Handles a user's favourites of content items, kept as rows of cc_pack_record keyed by content
 * number, user and the type value "collect". collectClick and cancelCollectClick are the button
 * entry points. Each first checks a permission item on the given form for the current user and
 * stops with a tip when the user lacks it. collectClick adds the record at once through collect
 * and then refreshes the view, while cancelCollectClick only opens a confirmation whose answer
 * goes back to the caller's plugin. collect and isCollect build the same three-part filter, so a
 * record written by one is seen by the other.
 */
package kd.imsc.cc.formplugin.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CollectHelper{

    public static void collectClick(String billNo,String formId,IFormView view){
        // 先判断是否存在权限
        boolean blnPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cc", formId, "4X54XSY+D3U/");

        //没有权限，提示并返回
        if (!blnPermission){
            view.showTipNotification(ResManager.loadKDString("没有“收藏”权限，请联系管理员。","CollectHelper_0","imsc-cc"));
            return;
        }

        // Passing true makes this a no-op returning true when the record already exists, so a
        // second click also reports success and no duplicate row is saved.
        boolean isSuccess = collect(billNo, RequestContext.get().getCurrUserId(), true);
        if(isSuccess){
            view.showSuccessNotification(ResManager.loadKDString("收藏成功。","CollectHelper_1","imsc-cc"));
        }

        // Runs after either outcome of the save, so the list is reloaded from the stored state.
        view.invokeOperation("refresh");
    }

    public static void cancelCollectClick(String contentNumber,String formId,IFormView view,String formPlugin){
        // 先判断是否存在权限
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "cc", formId, "4X54W+937=WH");

        //没有权限，提示并返回
        if (!hasPermission){
            view.showTipNotification(ResManager.loadKDString("没有“取消收藏”权限，请联系管理员。","CollectHelper_2","imsc-cc"));
            return;
        }

        // Nothing is deleted here: the user's answer is delivered with callback id "cancelcollect"
        // to the plugin named by formPlugin.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelcollect", formPlugin);

        // Maps button results to their captions; only Cancel and Yes get labels for the OK/Cancel
        // box.
        Map<Integer,String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","CollectHelper_3","imsc-cc"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","CollectHelper_4","imsc-cc"));

        // The content number travels as the confirm's custom JSON data, e.g.
        // {"contentNumber":"X"}, for the callback to read back.
        Map<String,String> params = new HashMap<>(2);
        params.put("contentNumber",contentNumber);
        String confirmTip = ResManager.loadKDString("请确认是否取消收藏？","CollectHelper_5","imsc-cc");

        view.showConfirm(confirmTip, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps, SerializationUtils.toJsonString(params));
    }

    /**
     * Brings the favourite into the state given by isCollect (true adds, false removes) and
     * reports whether that state now holds. It returns true with no write when the state is
     * already right, otherwise the success flag of the save or delete.
     */
    public static boolean collect(String contentNumber,Long userId,boolean isCollect){
        QFilter qFilter = new QFilter("contentinfo", "=", contentNumber)
                .and("user", "=", userId)
                .and("type", "=","collect");

        boolean exists = QueryServiceHelper.exists("cc_pack_record", qFilter.toArray());

        if(isCollect){
            if(!exists){
                //将记录插入到表中。
                DynamicObject recordObject = BusinessDataServiceHelper.newDynamicObject("cc_pack_record");
                recordObject.set("user",userId);
                recordObject.set("contentinfo",contentNumber);
                recordObject.set("type","collect");
                OperationResult operationResult = SaveServiceHelper.saveOperate("cc_pack_record", new DynamicObject[]{recordObject}, OperateOption.create());
                return operationResult.isSuccess();
            }
            return true;
        }else {
            if (exists){
                // Every key matching the filter is deleted in one call, so duplicate rows for the
                // same user and content go together.
                List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("cc_pack_record", qFilter.toArray(), null, -1);
                if(!CollectionUtils.isEmpty(pkIds)){
                    OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "cc_pack_record", pkIds.toArray(), OperateOption.create());
                    return operationResult.isSuccess();
                }
            }
            return true;
        }
    }

    /**
     * Read-only check with the same filter as collect; true when at least one matching record
     * exists.
     */
    public static boolean isCollect(String contentNumber,Long userId){
        QFilter qFilter = new QFilter("contentinfo", "=", contentNumber)
                .and("user", "=", userId)
                .and("type", "=","collect");
        return QueryServiceHelper.exists("cc_pack_record", qFilter.toArray());
    }

}
