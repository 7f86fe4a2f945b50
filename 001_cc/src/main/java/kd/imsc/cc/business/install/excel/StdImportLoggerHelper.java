/*
 * Manages the bos_importlog record that a background Excel import reports into. It creates the log
 * row, polls until the import is marked complete, and turns the row's stored JSON into totals and
 * a report on a SubDataInstallResult. The calls go in this order: createImportLog, then an import
 * started elsewhere with the returned id, then wait2ImportEnd, then parseExcelImportResult. While
 * waiting, progress is read from the import page's cache rather than from the log row, and rising
 * progress extends the timeout.
 */
package kd.imsc.cc.business.install.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.cc.business.builder.ScheduleTaskBuilder;
import kd.imsc.cc.business.proxy.ImportParamAdapterProxy;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 * <pre>
 * 标准引入logger工具类
 *
 * 标准引入：引入日志json字段：
 *   {
 *       "progress":"100",
 *       "filePath":"tempfile_X20200312215133090.xlsx",
 *       "info":{
 *               "billhead":{"errors":[],
 *                   "total":1,
 *                   "failed":0,
 *                   "updateSuccess":1,
 *                   "message":["billno:TJDD202003120001,errormessage:"]
 *               },
 *         "tbbaseinfo":{"errors":[],
 *                   "total":1,
 *                   "failed":0,
 *                   "updateSuccess":0,
 *                   "message":[]
 *               }
 *          }
 *   }
 *
 * </pre>
 *
 */
public class StdImportLoggerHelper {
    private static final Log logger = LogFactory.getLog(StdImportLoggerHelper.class);
    /**
     * 900000 ms is 15 minutes without progress; the limit is measured from the last rise in
     * progress, not from the start of the wait.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 900_000L;

    /**
     * 创建数据包引入日志
     *
     * @param name 日志名字
     * @return 导入日志ID
     */
    public static Object createImportLog(String name) {
        // An empty name yields null instead of a log id; the wait and parse methods both report an
        // error for a null id.
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_importlog");
        DynamicObject dyn = (DynamicObject) objType.createInstance();
        dyn.set("name", name);  //名字
        dyn.set("billstatus", "C"); //单据状态
        dyn.set("importstatus", "0"); //引入状态
        dyn.set("createtime", TimeServiceHelper.now()); //创建时间
        ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_importlog", dyn, null);//单据编号
        dyn.set("billno", billno);
        final Object[] result = SaveServiceHelper.save((IDataEntityType) objType, new Object[]{dyn}); //保存
        // Returns the primary key of the saved object; a null or empty save result yields null.
        if (result != null && result.length != 0) {
            dyn = (DynamicObject) result[0];
            return dyn.getPkValue();
        }

        return null;
    }

    /**
     * 周期性轮询，等待引入结束
     *
     * @param logId  引入日志id
     * @param formId 单据标识
     * @param pageId 页面id
     * @return 错误信息
     */
    public static String wait2ImportEnd(Object logId, String formId, String pageId) {
        logger.info(logId + " start waiting " + System.currentTimeMillis());
        if (logId == null) {
            return ResManager.loadKDString("查询引入日志ID异常",
                    "StdImportLoggerHelper_0", "imsc-cc", new Object[0]);
        }
        String msg = "";

        int sleepMillis = 500;
        long start = System.currentTimeMillis();
        int interruptedCount = 0;
        int progress = 0;
        try {
            // Each round checks the log row for completion, refreshes progress, checks the
            // timeout, sleeps, then recomputes the sleep. For example, if progress reaches 40 and
            // stays there, the exception is thrown on the first check more than 15 minutes after
            // 40 was seen.
            while (!isComplete(logId)) {
                Integer lastProgress = getLatestProgress(pageId);
                // Only a rise resets the timer; a reading of 0 from an empty cache keeps the
                // earlier progress and its timestamp.
                if (lastProgress > progress) {
                    progress = lastProgress;
                    start = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - start > DEFAULT_TIMEOUT_MILLIS) {
                    throw new KdXkIprmException(ResManager.loadKDString("\r\n引入已超时，请稍后去该单据的列表界面查看引入结果。",
                            "StdImportLoggerHelper_1", "imsc-cc", new Object[0]), 3001);
                }
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException e) {
                    // Post-increment compares the old count, so four interrupts are tolerated
                    // (counts 0 to 3), and the fifth, compared as 4, ends the wait.
                    if (interruptedCount++ > 3) {
                        logger.info(logId + " InterruptedException " + CommonUtils.getExceptionDetailInfo(e));
                        throw new KdXkIprmException(ResManager.loadKDString("%n 任务已被多次中断。",
                                "StdImportLoggerHelper_2", "imsc-cc", new Object[0]), e, 3001);
                    }
                }
                // Starting from 500 ms, the next sleep is computed by ScheduleTaskBuilder from the
                // current one and 5000.
                sleepMillis = ScheduleTaskBuilder.getDynamicSleepSecond(sleepMillis, 5_000);
            }
        } catch (KdXkIprmException e) {
            // Timeouts and repeated interrupts become a returned message that combines the
            // exception text and the log id.
            msg = ResManager.loadKDString("等待引入任务结束时发生异常：",
                    "StdImportLoggerHelper_3", "imsc-cc", new Object[0]) + e.getMessage() + ResManager.loadKDString("引入日志id：",
                    "StdImportLoggerHelper_4", "imsc-cc", new Object[0]) + logId;
        } finally {
            // The import page is closed whether the wait ended normally, timed out or failed.
            ImportParamAdapterProxy.closeFormView(formId, pageId); //关闭引入页面
        }
        logger.info(logId + " end waiting " + System.currentTimeMillis());
        return msg; //返回的消息即是需要显示的错误信息
    }

    /**
     * excel引入结果解析
     *
     * @param importLogId 获取到excel导入的导入日志ID
     * @param result      数据包安装结果
     */
    public static void parseExcelImportResult(Object importLogId, SubDataInstallResult result) {
        if (importLogId == null) {
            result.setError(ResManager.loadKDString("查询引入日志ID异常",
                    "StdImportLoggerHelper_0", "imsc-cc", new Object[0]));
            return;
        }

        final DynamicObject log = QueryServiceHelper.queryOne("bos_importlog", "id, importstatus, data, total, failed",
                new QFilter("id", "=", importLogId).toArray()); //查询导入日志
        if (log == null) {
            result.setError(ResManager.loadKDString("%n引入日志中数据为空，无法解析，请到单据列表界面查看引入结果进行确认，引入日志id：",
                    "StdImportLoggerHelper_5", "imsc-cc", new Object[0])).append(importLogId.toString());
            return;
        }

        String data = log.getString("data");
        if (StringUtils.isEmpty(data)) {
            result.setError(ResManager.loadKDString("%n引入日志中数据为空，无法解析，请到单据列表界面查看引入结果进行确认，引入日志id：",
                    "StdImportLoggerHelper_5", "imsc-cc", new Object[0])).append(importLogId.toString());
            return;
        }

        // Only the "info" object is read; each of its values is one entity's logger, such as
        // billhead or tbbaseinfo in the class example.
        final JSONObject info = JSON.parseObject(data).getJSONObject("info"); //获取引入信息
        // The flag carries over across entities. For example, billhead with total 1 and failed 0,
        // plus tbbaseinfo with total 0, gives total 1, failed 0 and success false.
        boolean success = true;
        for (Object value : info.values()) { //遍历单据
            final ImportLogger importLogger = SerializationUtils.fromJsonString(value.toString(), ImportLogger.class); //引入日志序列化对象
            if (importLogger.getFailed() > 0) {
                success = false; //有失败记录，整个引入即失败
            } else if (importLogger.getTotal() <= 0) {
                success = false; //总记录为0，也是失败
            }
            result.setTotal(result.getTotal() + importLogger.getTotal());
            result.setFailed(result.getFailed() + importLogger.getFailed());
            // Written after every entity, so the last write keeps any earlier failure; if info is
            // empty, success is never set here.
            result.setSuccess(success);
            result.append(importLogger.toString()); //消息
        }
    }

    /**
     * 获取导入日志进度信息
     *
     * @param pageId 页面ID
     * @return 进度，获取不到时为0
     */
    private static Integer getLatestProgress(String pageId) {
        // Progress comes from the page's cached logger JSON in the current session; a missing
        // cache, entry or progress yields 0.
        IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
        if (cache == null) {
            return 0;
        }
        String importLog = cache.get("Cached_Import_Logger");
        if (StringUtils.isEmpty(importLog)) {
            return 0;
        }
        JSONObject map = JSON.parseObject(importLog);
        Object obj = map.get("progress");
        if (obj == null || "".equals(obj)) {
            return 0;
        }
        try {
            // Whitespace is trimmed, so " 75 " gives 75; a value that is not a number is logged
            // and treated as 0.
            return Integer.parseInt(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            logger.info("ExcelImpl.import.getProgress出现转换问题，无法将获取的progress转换成int：{}", obj);
        }
        return 0;
    }

    /**
     * 查询导入状态：如果状态是导入完成1，则返回true，否则返回false
     *
     * @return 导入是否完成，如果完成，返回true，否则false
     */
    private static boolean isComplete(Object logId) {
        return QueryServiceHelper.exists("bos_importlog",
                new QFilter("id", "=", logId).and("importstatus", "=", "1").toArray()); //查询导入日志
    }
}
