/*
 * Imports records described in a JSON object into an entity in batches and reports the outcome in
 * a JsonInstallingInfoRecord. Both import entry points put compareKey into a thread-local, run
 * batchInstallProcess, and then remove the key; batchImport reads it while filling fields.
 * batchInstallProcess groups ids into batches, each under a transaction chosen by
 * getImportTransaction. batchImport builds a new or loaded DynamicObject per id, and doBatchSave
 * saves them and returns how many were saved. Errors are gathered as text in the record rather
 * than thrown, and the rollback variant wraps everything in one new transaction that is undone on
 * any error.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;

public class JsonImportHelper {
    private static final Log logger  = LogFactory.getLog(JsonImportHelper.class);

    /**
     * Holds compareKey only for the duration of one import call, so batchImport can hand it to the
     * field-filling helpers without passing it through every method; each entry point removes it
     * in a finally block.
     */
    private static ThreadLocal<Integer>    threadLocal = new ThreadLocal<>();

    /**
     * Ids are saved this many at a time; bd_accounttype overrides it to 1 inside
     * batchInstallProcess.
     */
    private static final int  BATCH_SIZE = 2000;

    private JsonImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 批量引入数据主方法
     *
     * @return 消息
     */
    @SuppressWarnings("unused")
    public static JsonInstallingInfoRecord synOnBatchRollbackMode(JSONObject dataMap,String entityName, Set<String> idSet, String keyFields, int compareKey) {
        // Null or empty input gives back null rather than an empty record, so callers must check
        // for null.
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }
        int totalSize = idSet.size();
        logger.info("引入开始， size：{}", totalSize);
        threadLocal.set(compareKey);
        JsonInstallingInfoRecord installingInfoRecord = new JsonInstallingInfoRecord();
        // The whole import runs inside one new transaction. Any collected error, even from a
        // single record, is raised only to mark this transaction for rollback. The exception is
        // not rethrown, so callers read the failure from the returned record. An exception from
        // the batch process itself is logged and put in the record, every id counted as failed.
        try(TXHandle txHandle = TX.requiresNew()){
            try {
                installingInfoRecord = batchInstallProcess(dataMap, entityName, idSet, totalSize, keyFields);
                if (!StringUtils.isEmpty(installingInfoRecord.getErrorStr())) {
                    throw new KdXkIprmException(installingInfoRecord.getErrorStr(), 10001);
                }
            }catch (Exception batchEx){
                // When batchInstallProcess returned with errors, its record and counts are kept;
                // only when it threw before returning is the fresh record filled with the
                // exception message and every id counted as failed.
                if (StringUtils.isEmpty(installingInfoRecord.getErrorStr())) {
                    logger.error("json引入出错", batchEx);
                    installingInfoRecord.append(String.format(ResManager.loadKDString("引入时出现异常。异常原因：%1$s。", "JsonImportHelper_7", "imsc-cc"), batchEx.getMessage()));
                    installingInfoRecord.getParam().put("failCount", totalSize);
                    installingInfoRecord.getParam().put("totalSize", totalSize);
                }
                txHandle.markRollback();
            }
        } finally {
            threadLocal.remove();
        }
        return installingInfoRecord;
    }

    /**
     * 批量引入数据主方法
     *
     * @return 消息
     */
    public static JsonInstallingInfoRecord synOnBatchResumeMode(JSONObject dataMap, String entityName, Set<String> idSet, String keyFields, int compareKey) {
        if (dataMap == null || idSet == null || idSet.isEmpty()) {
            return null;
        }
        int totalSize = idSet.size();
        logger.info("引入开始， size：{}", totalSize);
        threadLocal.set(compareKey);
        // There is no enclosing transaction, so each batch commits or rolls back on its own;
        // batches saved before a failing one stay saved, and the returned record carries the
        // per-batch errors and counts.
        try {
            return batchInstallProcess(dataMap, entityName, idSet, totalSize, keyFields);
        } finally {
            threadLocal.remove();
        }
    }

    /**
     * json修改处理
     *
     * @param file json原文件
     * @return 修改后json文件
     */
    public static File readJSONDataByModify(File file, JsonSheetHandler sheetHandler) throws IOException{
        // A null or missing source file is reported as an IOException with a localized message.
        if (file == null || !file.exists()) {
            throw new IOException(ResManager.loadKDString("文件不存在，请提交评价反馈或稍后再试。", "JsonImportHelper_0", "imsc-cc"));
        }
        // The result is written next to the source with a "new_" prefix, so data.json becomes
        // new_data.json; any earlier file of that name is deleted first, and the source file
        // itself is never written.
        File newFile = new File(file.getParentFile().getAbsolutePath() + File.separator + "new_" + file.getName());
        if(newFile.exists()){
            FileUtils.delete(newFile);
        }
        String readStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            JSONObject srcObj = JSONObject.parseObject(readStr);
            JSONObject modify = sheetHandler.modify(srcObj);
            FileUtils.writeByteArrayToFile(newFile,modify.toString().getBytes(StandardCharsets.UTF_8));
            return newFile;
        }catch (JSONException e){
            throw new JSONException(ResManager.loadKDString("JSON格式文件异常，请检查。", "JsonImportHelper_1", "imsc-cc"),e);
        }
    }





    /**
     *
     * @param dataMap 获得所有数据分录信息
     * @param entityName 模型标识
     * @param idSet 要导入的主键列表
     * @param totalSize 导入的主键个数
     * @param keyFields 主键字段列表
     * @return 导入结果信息
     */
    private static JsonInstallingInfoRecord batchInstallProcess(JSONObject dataMap, String entityName, Set<String> idSet, int totalSize, String keyFields) {
        int i = 0;
        int successCount = 0;
        JsonInstallingInfoRecord installInfoRecord = new JsonInstallingInfoRecord();
        List<Object> ids = new ArrayList<>(BATCH_SIZE);
        int batchSize = BATCH_SIZE;
        // With batchSize 1, every bd_accounttype id is loaded, filled and saved in a batch of its
        // own.
        if(StringUtils.equals(entityName, "bd_accounttype")){//账户类型逐条导入
            batchSize = 1;
        }
        for (Object id : idSet) {
            ids.add(JsonDynamicConvertHelper.idCovert(entityName, id));
            i++;
            // A batch is flushed when i reaches a multiple of batchSize or the last id; for 4500
            // ids and batchSize 2000, flushes happen at i = 2000, 4000 and 4500.
            if (i % batchSize != 0 && i != totalSize) {
                continue;
            }
            // Each batch gets its own handle following the current propagation. A failed batch is
            // logged and marked for rollback, and the loop goes on with the next ids only.
            try(TXHandle txHandle = getImportTransaction()) {
                try {
                    successCount += batchImport(installInfoRecord, entityName, ids, dataMap, keyFields);
                    // i is the number of ids handled so far and successCount is the running total,
                    // not the count for this batch alone.
                    logger.info(String.format("批次%1$s处理成功%2$s条数据！", i, successCount));
                } catch (Exception batchEx) {
                    logger.error("json分批处理出错",batchEx);
                    txHandle.markRollback();
                }
            }
            // Cleared whether the batch succeeded or not, so a failed batch's ids are never
            // retried.
            ids.clear();
        }

        // The summary header is inserted before the collected errors only when some ids failed;
        // for 4500 ids with 4000 saved, it reads "共4500条数据，处理成功4000条数据，错误原因：" and failCount
        // becomes 500.
        if (totalSize != successCount) {
            installInfoRecord.getError().insert(0, String.format(ResManager.loadKDString("共%1$s条数据，处理成功%2$s条数据，错误原因：", "JsonImportHelper_2", "imsc-cc"), totalSize, successCount));
        }
        Map<String, Object> param = new HashMap<>(2);
        param.put("successCount", successCount);
        param.put("failCount", totalSize - successCount);
        param.put("totalSize", totalSize);
        installInfoRecord.setParam(param);
        logger.info(String.format("共%1$s条数据，处理成功%2$s条数据！", totalSize, successCount));
        return installInfoRecord;
    }

    /**
     * Returns how many ids of this batch were saved. Existing objects are loaded in one call and
     * keyed by id string; for each id its map is fetched from dataMap, then fields, the "bd"
     * section and special fields are filled. A record whose filling throws is left out of the save
     * and its error appended, but the rest of the batch is still saved.
     */
    private static int batchImport(JsonInstallingInfoRecord installInfoRecord, String entityName, List<Object> ids, JSONObject dataMap, String keyFields) {
        List<DynamicObject> saveDyList = new ArrayList<>();
        BatchModal batchModal = new BatchModal();
        Map<String, DynamicObject> idsMap = JsonDynamicConvertHelper.loadDyObjToMap(entityName, keyFields, dataMap, ids);
        for (Object id : ids) {
            Map<String, Object> alldata = (Map<String, Object>) dataMap.get(id);
            DynamicObject dyObj = idsMap.get(id.toString());
            // A loaded object is updated (op 2); otherwise a new object is created with the given
            // id (op 1), and the op is passed on to the field helpers.
            if (dyObj != null) {
                batchModal.dynamicObject = dyObj;
                batchModal.op = 2;
            } else {
                batchModal.dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                batchModal.dynamicObject.set("id", id);
                batchModal.op = 1;
            }
            if (!batchModal.isSuccess()) {
                continue;
            }
            try {
                //字段赋值
                JsonDynamicConvertHelper.map2DynamicObject(batchModal.dynamicObject,batchModal.op, alldata, threadLocal.get());
                JsonDynamicConvertHelper.setBdProperties((Map<String, Object>) alldata.get("bd"),batchModal.dynamicObject,batchModal.op,threadLocal.get());
                //特殊字段处理
                JsonDynamicConvertHelper.specialFieldFill(batchModal.dynamicObject);
            }catch (KdXkIprmException e){
                logger.error(" id:{} 字段赋值出现未检查到的异常：{} ", id,CommonUtils.getExceptionDetailInfo(e));
                installInfoRecord.append(String.format(ResManager.loadKDString("%1$s %2$s 的字段赋值出现异常。%n", "JsonImportHelper_3", "imsc-cc"), batchModal.dynamicObject.getDynamicObjectType().getDisplayName(), entityName), e);
                // Setting success to 1 excludes only this record from saveDyList.
                batchModal.success = 1;
            } catch (Exception e) {
                logger.error("id {} 字段赋值出现未检查到的异常：{}", id, CommonUtils.getExceptionDetailInfo(e));
                installInfoRecord.append(String.format(ResManager.loadKDString("“%1$s”（%2$s）的字段赋值出现未检查到的异常。%n", "JsonImportHelper_4", "imsc-cc"), batchModal.dynamicObject.getDynamicObjectType().getDisplayName(), entityName), e);
                batchModal.success = 1;
            }

            if (batchModal.isSuccess()) {
                saveDyList.add(batchModal.dynamicObject);
            }
            // The single BatchModal is reused for every id, so it must be reset before the next
            // one.
            batchModal.reset();

        }
        return doBatchSave(installInfoRecord, entityName, saveDyList);
    }

    private static int doBatchSave(JsonInstallingInfoRecord infoRecord, String entityName, List<DynamicObject> saveDy) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("isStrict", "false");
        // The placeholder result starts as not successful, so if saveOperate throws, the failure
        // branch below still runs and the batch counts 0.
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        try {
            result = SaveServiceHelper.saveOperate(entityName, saveDy.toArray(new DynamicObject[0]), option);
        } catch (Exception e) {
            infoRecord.append(String.format(ResManager.loadKDString("保存时出现异常。异常原因：%1$s。", "JsonImportHelper_5", "imsc-cc"),e.getMessage()));
        }
        if (result == null) {
            infoRecord.append(ResManager.loadKDString("保存失败，请检查数据。", "JsonImportHelper_6", "imsc-cc"));
            infoRecord.append("\n");
            return 0;
        }
        // Any unsuccessful result counts the whole batch as 0 saved, and every validation or error
        // message is appended to the record.
        if (!result.isSuccess()) {
            infoRecord.append(ResManager.loadKDString("保存失败，请检查数据。", "JsonImportHelper_6", "imsc-cc")).append(result.getMessage());
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            if (allErrorOrValidateInfo != null) {
                allErrorOrValidateInfo.forEach(x -> infoRecord.getError().append(x.getMessage()));
            }
            infoRecord.append("\n");
            return 0;
        }
        // Only primary keys the save reports as successful are counted.
        return result.getSuccessPkIds().size();
    }


    /**
     * Returns a handle of the same kind as the current propagation: REQUIRES_NEW, REQUIRED or
     * NESTED map to their own handles, and any other propagation runs without a transaction.
     */
    private static TXHandle getImportTransaction() {
        Propagation importTransactionType = TX.getPropagation();
        TXHandle txHandle = null;
        switch (importTransactionType) {
            case REQUIRES_NEW:// 强制使用新事务
                txHandle = TX.requiresNew();
                break;
            case REQUIRED:// 强制使用当前事务
                txHandle = TX.required();
                break;
            case NESTED:// 若存在当前事务，则使用当前事务的嵌套事务；否则，使用新事务
                txHandle = TX.nested();
                break;
            default:// 非事务运行
                txHandle = TX.notSupported();
                break;
        }
        return txHandle;
    }


    /**
     * Per-record work state inside batchImport.
     */
    public static class BatchModal {
        private DynamicObject dynamicObject;
        /**
         * 1 for a newly created object, 2 for one loaded from the database, 0 after reset.
         */
        private int op;
        /**
         * 0 means the record may be saved; 1 means its field filling failed.
         */
        private int success = 0;

        public boolean isSuccess() {
            return success == 0;
        }

        public void reset() {
            this.dynamicObject = null;
            this.op = 0;
            this.success = 0;
        }
    }
}
