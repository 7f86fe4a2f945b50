/*
 * Builds, saves, counts and forwards install log records of the "cc_installlog" entity through
 * static methods that share no state. convertInstallLogObj turns a package model and its
 * per-sub-package results into an unsaved header with one "sub_install_entry" row per non-null
 * result, plus aggregate counts and status. saveDataPackageInstallInfo persists such an object and
 * returns its primary key. sendInstallLogToGcp maps a log object to a parameter map for
 * GcpManager. getDataPackageInstallCount reads cached logs of one package and counts entry rows
 * that match a sub-package and a status.
 */
package kd.imsc.cc.business.install.log;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.constant.FormIdConstant.InstallLogConstant.InstallStatusConstant;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * <p>[功能] 内容包加载日志工具类</p>
 */
public class DataPackageInstallLogHelper {

    private static final Log LOGGER = LogFactory.getLog(DataPackageInstallLogHelper.class);

    /**
     * Throwing here keeps the helper from being instantiated, including through reflection.
     */
    private DataPackageInstallLogHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Counts entry rows across all cached logs of package pId whose "subtitle" equals subDataId
     * and whose "substatus" equals status. convertInstallLogObj stores the sub-package file name
     * in "subtitle", so subDataId is matched against file names. An empty id or no cached logs
     * gives 0.
     */
    public static int getDataPackageInstallCount(String pId, String subDataId, int status) {
        if (StringUtils.isEmpty(pId) || StringUtils.isEmpty(subDataId)) {
            return 0;
        }
        QFilter qFilter = new QFilter("pid", "=", pId);
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("cc_installlog",
                new QFilter[]{qFilter});
        if (resultMap == null || resultMap.isEmpty()) {
            return 0;
        }
        // An AtomicInteger is used because the lambda below cannot assign to a local int.
        AtomicInteger count = new AtomicInteger();
        resultMap.values().forEach(c -> {
            DynamicObjectCollection collection = c.getDynamicObjectCollection("sub_install_entry");
            if (collection == null || collection.isEmpty()) {
                // Returning from the lambda skips only this log header, not the remaining ones.
                return;
            }
            for (DynamicObject subInstallObj : collection) {
                if (subDataId.equals(subInstallObj.getString("subtitle"))
                        && subInstallObj.getInt("substatus") == status) {
                    count.getAndIncrement();
                }
            }
        });
        return count.get();
    }

    /**
     * <p>保存内容包加载日志</p>
     *
     * @param installDyObj 内容包加载日志
     * @return ID
     */
    public static String saveDataPackageInstallInfo(DynamicObject installDyObj) {
        if (installDyObj == null) {
            return "";
        }
        // Saves one object and returns the first successful primary key as a string; a null
        // result, a failed save or an empty key list all give "".
        DynamicObject[] dyArray = new DynamicObject[]{installDyObj};
        OperationResult operationResult = SaveServiceHelper.saveOperate("cc_installlog", dyArray,
                OperateOption.create());
        if (operationResult != null && operationResult.isSuccess()
                && !CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
            return operationResult.getSuccessPkIds().get(0).toString();
        }
        return "";
    }

    /**
     * <p>内容包加载日志转动态对象</p>
     *
     * @param inputModel       内容包模型
     * @param msg              日志信息
     * @param installResultMap 结果信息
     * @return 加载日志动态对象
     */
    public static DynamicObject convertInstallLogObj(DataPackageInputModel inputModel, String msg,
                                                     Map<SubDataConfigureInfo, SubDataInstallResult> installResultMap, long startTime, long endTime) {
        // Any missing input, including an empty message, is logged with the inputs serialised to
        // JSON, and null is returned instead of a log object.
        if (inputModel == null || StringUtils.isEmpty(msg) || installResultMap == null || installResultMap.isEmpty()) {
            LOGGER.error("内容包加载记录日志异常|inputModel：{}|msg：{}|installResultMap：{}", JSON.toJSONString(inputModel), msg,
                    JSON.toJSONString(installResultMap));
            return null;
        }
        Map<String, String> billNameMap = inputModel.getObjInfoMap();

        DynamicObject installLog = BusinessDataServiceHelper.newDynamicObject("cc_installlog");
        // The log number comes from the code rule for "cc_installlog", evaluated against the new
        // object.
        installLog.set("logno", CodeRuleServiceHelper.getNumber("cc_installlog", installLog, null));
        installLog.set("pid", inputModel.getId());
        installLog.set("pname", inputModel.getName());
        installLog.set("duration", CommonUtils.getUsedTime(startTime, endTime));
        installLog.set("starttime", new Date(startTime));
        installLog.set("endtime", new Date(endTime));
        installLog.set("logcreater", RequestContext.get().getCurrUserId());
        installLog.set("installmsg_tag", msg);
        int successCount = 0;
        int failCount = 0;
        int partSuccessCount = 0;
        DynamicObjectCollection subPackageLogObj = installLog.getDynamicObjectCollection("sub_install_entry");
        if (installResultMap != null && !installResultMap.isEmpty()) {
            Set<Map.Entry<SubDataConfigureInfo, SubDataInstallResult>> entrySet = installResultMap.entrySet();
            for (Map.Entry<SubDataConfigureInfo, SubDataInstallResult> entry : entrySet) {
                SubDataInstallResult result = entry.getValue();
                SubDataConfigureInfo configureInfo = entry.getKey();
                // A null result counts as a failure but adds no entry row, so the rows can be
                // fewer than the map entries.
                if (result == null) {
                    failCount++;
                    continue;
                }
                DynamicObject subInstallObj = subPackageLogObj.addNew();
                int subStatus = 0;
                // The success flag wins. Otherwise a positive difference of total minus failed is
                // a partial success: total 10 with 3 failed gives 7, so PART_SUCCESS, while total
                // 5 with 5 failed gives 0, so FAIL.
                if (result.isSuccess()) {
                    successCount++;
                    subStatus = InstallStatusConstant.SUCCESS;
                } else if (result.getTotal() - result.getFailed() > 0) { // 部分成功
                    partSuccessCount++;
                    subStatus = InstallStatusConstant.PART_SUCCESS;
                } else {
                    failCount++;
                    subStatus = InstallStatusConstant.FAIL;
                }

                // The display name is looked up in the model's object info map by file name and
                // falls back to the file name itself.
                String billName = configureInfo.getFileName();
                if (billNameMap != null && billNameMap.containsKey(configureInfo.getFileName())) {
                    billName = billNameMap.get(configureInfo.getFileName());
                }
                subInstallObj.set("subobj", billName);
                // "subname" holds the form id, while "subtype" and "subtitle" both hold the file
                // name; getDataPackageInstallCount matches on "subtitle".
                subInstallObj.set("subname", configureInfo.getInstallInfo().getFormId());
                subInstallObj.set("substatus", subStatus);
                subInstallObj.set("subtype", configureInfo.getFileName());
                subInstallObj.set("subtitle", configureInfo.getFileName());
                subInstallObj.set("subinstallstarttime", new Date(result.getStartTime()));
                // The entry duration is a raw millisecond difference, unlike the header duration,
                // which comes from CommonUtils.getUsedTime.
                subInstallObj.set("subduration", result.getEndTime() - result.getStartTime());
                subInstallObj.set("successcount", result.getTotal() - result.getFailed());
                subInstallObj.set("failcount", result.getFailed());
                subInstallObj.set("subinstallmsg_tag", result.getReport());
            }
        }

        // Partial successes go into neither size field; they only influence the overall status.
        installLog.set("subsuccesssize", successCount);
        installLog.set("subfailsize", failCount);
        // Any partial success, or a mix of failures and successes, gives PART_SUCCESS; successes
        // alone give SUCCESS; everything else stays FAIL. For example, 2 successes and 1 failure
        // give PART_SUCCESS, and results that are all null give FAIL.
        int status = InstallStatusConstant.FAIL;
        if (partSuccessCount > 0) {
            status = InstallStatusConstant.PART_SUCCESS;
        } else if (failCount > 0 && successCount > 0) {
            status = InstallStatusConstant.PART_SUCCESS;
        } else if (failCount == 0 && successCount > 0) {
            status = InstallStatusConstant.SUCCESS;
        }
        installLog.set("status", status);
        return installLog;
    }

    /**
     * <p>发送内容包加载日志到G端</p>
     *
     * @param logDyObj 内容包加载日志
     */
    public static void sendInstallLogToGcp(DynamicObject logDyObj) {
        try {
            // The map keys are the field names sent to the remote side and must stay spelled
            // exactly as they are.
            Map<String, Object> params = new HashMap<>(6);
            params.put("lognunber", logDyObj.getString("logno"));
            params.put("number", logDyObj.getString("pid"));
            params.put("pkgname", logDyObj.getString("pname"));

            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            params.put("installationstarttime", sdf.format(logDyObj.getDate("starttime")));
            List<Map<String, Object>> subPackage = new ArrayList<>(2);
            DynamicObjectCollection subCollection = logDyObj.getDynamicObjectCollection("sub_install_entry");
            // Each entry row contributes its form id, display name and formatted start time to the
            // "subPackage" list.
            for (DynamicObject sub : subCollection) {
                Map<String, Object> subMap = new HashMap<>();
                subMap.put("businessobjnumber", sub.getString("subname"));
                subMap.put("businessobjname", sub.getString("subobj"));
                subMap.put("loaddate", sdf.format(sub.getDate("subinstallstarttime")));
                subPackage.add(subMap);
            }
            params.put("subPackage", subPackage);
            BizOperationResult bizOperationResult = GcpManager.sendInstallLog(params);
            // An unsuccessful remote result is only logged, and any exception, including one from
            // a null date or log object, is caught and logged, so the caller never sees a failure.
            if (!bizOperationResult.getSuccess()) {
                LOGGER.error("云内容加载日志同步|远程异常|{}", JSON.toJSONString(bizOperationResult));
            }
        } catch (Exception e) {
            LOGGER.error("云内容加载日志同步|远程异常|{}", e.getMessage(), e);
        }
    }
}
