/*
 * Uploads .xlsx files to the file service and then runs the platform's standard Excel import on
 * them in the background, with no user at the screen. The two upload methods each build a
 * short-lived named thread pool and submit one FileUploadTask per file. Each waits up to one
 * minute per result and returns a list of maps with "url" and "fileName" keys.
 * batchExecuteExcelImport takes that list, builds one FormShowParameter for the target form, and
 * calls executeExcelImport once per file in list order. Each call opens the import page, starts
 * the import and reads the outcome from a new import log through StdImportLoggerHelper.
 */
package kd.imsc.cc.business.install.excel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mvc.SessionManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.cc.business.install.FileUploadTask;
import kd.imsc.cc.business.proxy.ImportParamAdapterProxy;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

/**
 *<pre>
 *标准引入辅助类
 * 自带标准引入功能：单个excel、excel打包成zip、多个excel打包成zip形式的引入
 *</pre>
 *
 */
public class StdImportHelper {
    private static final Log LOGGER = LogFactory.getLog(StdImportHelper.class);

    /**
     * Throws even when reached through reflection, so the class is used only through its static
     * methods.
     */
    private StdImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 处理单个excel文件到文件服务
     *
     * @param xlsxFile xlsx
     * @param formId   单据标识
     * @return 文件信息列表
     */
    public static List<Map<String, String>> handleSimpleExcelIntoFileService(File xlsxFile, String formId)
            throws KdXkIprmException {
        List<Map<String, String>> fileInfoList;
        // A null or missing file skips the upload and falls through to the 1001 exception at the
        // end; every path inside the try either returns or throws.
        if (xlsxFile != null && xlsxFile.exists()) {
            fileInfoList = new ArrayList<>(); //文件url信息
            // The millisecond timestamp makes the pool name differ between calls for the same
            // form, unless two calls fall in the same millisecond.
            String threadPoolName = new StringBuilder("upload_")
                    .append(formId).append("_")
                    .append(System.currentTimeMillis()).toString();
            // The form's app id is looked up through the BOS FormService and passed both to the
            // pool and to the upload task.
            String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
                    new Object[]{formId});
            ThreadPool threadPool = ThreadPools.newCachedThreadPool(threadPoolName, 1, 2, appId); // 创建线程池
            Future<String> uploadTask = threadPool.submit(new FileUploadTask(appId, formId, xlsxFile.getName(), xlsxFile)); //上传到文件服务
            try {
                Map<String, String> fileInfo = new HashMap<>(2);
                // Blocks for at most one minute; the string returned by the task is stored as the
                // file-service url that executeExcelImport later puts on the import page.
                fileInfo.put("url", uploadTask.get(1, TimeUnit.MINUTES));
                fileInfo.put("fileName", xlsxFile.getName());
                fileInfoList.add(fileInfo);
                return fileInfoList;
            } catch (ExecutionException | InterruptedException e1) {
                //上传到文件服务出错，当前引入任务不再执行，服务中抛出异常
                throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件异常",
                        "StdImportHelper_1", "imsc-cc", new Object[0]), e1, 2002);
            } catch (TimeoutException e2) {
                // Timeout and execution failure share code 2002 and differ only in the message
                // text.
                throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件超时",
                        "StdImportHelper_2", "imsc-cc", new Object[0]), e2, 2002);
            } finally {
                // Runs after the return value is built or the exception is thrown, so the pool is
                // closed on success, failure and timeout alike.
                threadPool.close();
            }
        }
        throw new KdXkIprmException(ResManager.loadKDString("数据包文件不存在",
                "StdImportHelper_0", "imsc-cc", new Object[0]), 1001);
    }

    /**
     * 处理多个excel文件打包成zip形式的引入
     *
     * @param xlsxDirectory 存放xlsx的文件夹
     * @param formId        单据标识
     */
    public static List<Map<String, String>> handlerMultipleXlsxZipFile(File xlsxDirectory, String formId)
            throws KdXkIprmException {
        if (xlsxDirectory == null || !xlsxDirectory.exists() || !xlsxDirectory.isDirectory()) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件夹不存在",
                    "StdImportHelper_3", "imsc-cc", new Object[0]), 1001);
        }
        List<Map<String, String>> fileInfoList = new ArrayList<>();
        // The suffix test is case-sensitive, so REPORT.XLSX is skipped; File.listFiles gives no
        // guaranteed order, so which files count as the first four depends on the file system.
        File[] listFiles = xlsxDirectory.listFiles(pathname -> pathname.getName().endsWith(".xlsx"));
        // File.listFiles returns null when the path cannot be listed; an empty array is handled
        // separately below, with the same message.
        if (listFiles == null) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件夹为空",
                    "StdImportHelper_4", "imsc-cc", new Object[0]), 1001);
        }
        //最多创建4个线程，且只上传前4个xlsx文件
        int uploadCount = listFiles.length;
        if (uploadCount == 0) {
            throw new KdXkIprmException(ResManager.loadKDString("子数据包解压文件夹为空",
                    "StdImportHelper_4", "imsc-cc", new Object[0]), 1001);
        }
        // Caps the uploads at four. Six matching files, for example, give uploadCount 4.
        if (uploadCount >= 4) {
            uploadCount = 4;
        }

        List<Future<String>> futureList = new ArrayList<>(uploadCount);
        String threadPoolName = new StringBuilder("upload_")
                .append(formId).append("_")
                .append(System.currentTimeMillis()).toString();
        String appId = (String) DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
                new Object[]{formId});
        // Core and maximum size both equal uploadCount, so with three files all three uploads can
        // run in parallel.
        ThreadPool threadPool = ThreadPools.newCachedThreadPool(threadPoolName, uploadCount, uploadCount, appId); // 创建线程池
        // Futures are added in the same order as listFiles, which lets the result loop pair
        // futureList.get(i) with listFiles[i].
        for (int i = 0; i < uploadCount; i++) {
            //提交到线程池，上传到文件服务
            File childFile = listFiles[i];
            Future<String> future = threadPool.submit(new FileUploadTask(appId, formId, childFile.getName(), childFile));
            futureList.add(future);
        }
        try {
            int size = futureList.size();
            // Each get waits up to one minute from its own call, so with four slow uploads the
            // total wait can reach about four minutes.
            for (int i = 0; i < size; i++) {
                final Future<String> future = futureList.get(i);
                Map<String, String> mapInfo = new HashMap<>(2);
                mapInfo.put("url", future.get(1, TimeUnit.MINUTES));
                mapInfo.put("fileName", listFiles[i].getName());
                fileInfoList.add(mapInfo);
            }

            // Reached only when every upload succeeded; one failed or late upload discards the
            // urls already collected.
            return fileInfoList;
        } catch (ExecutionException | InterruptedException e1) {
            //上传到文件服务出错，当前引入任务不再执行，服务中抛出异常
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件异常",
                    "StdImportHelper_1", "imsc-cc", new Object[0]), e1, 2002);
        } catch (TimeoutException e2) {
            throw new KdXkIprmException(ResManager.loadKDString("标准引入上传临时文件超时",
                    "StdImportHelper_2", "imsc-cc", new Object[0]), e2, 2002);
        } finally {
            threadPool.close();
        }
    }

    /**
     * 执行前台导入文件服务的文件，
     *
     * @param fileInfos      文件url与fileName的列表
     * @param formId         单据id
     * @param pageEnterParam 从页面发送过来的表单参数
     * @param pageType       页面类型
     * @param excelParams    一些特殊的参数
     * @return 数据包安装结果
     */
    public static SubDataInstallResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId, String pageEnterParam,
                                                               String pageType, Map<String, String> excelParams) {
        SubDataInstallResult sumResult = new SubDataInstallResult(ResManager.loadKDString("批量引入结果",
                "StdImportHelper_5", "imsc-cc", new Object[0]));
        if (fileInfos == null || fileInfos.isEmpty()) {
            return sumResult.setError(ResManager.loadKDString("引入的内容为空",
                    "StdImportHelper_6", "imsc-cc", new Object[0]));
        }

        // The summary takes the first file's name, which stands for the whole batch.
        sumResult.setFileName(fileInfos.get(0).get("fileName"));

        FormShowParameter showParameter;
        try {
            //创建引入页面的参数
            showParameter = ImportParamAdapterProxy.createFormShowParamForImport(formId, pageType, excelParams);
        } catch (KdXkIprmException e) {
            // The exception's message becomes the user-facing error, and the stack trace goes only
            // to the log.
            final String msg = "创建引入跳转页面异常";
            LOGGER.error(msg, e);
            return sumResult.setError(e.getMessage());
        }
        if (showParameter == null) {
            return sumResult.setError(ResManager.loadKDString("创建引入跳转页面异常",
                    "StdImportHelper_7", "imsc-cc", new Object[0]));
        }
        //对引入的参数做一些特殊处理
        ImportParamAdapterProxy.specialFormParameters(pageEnterParam, showParameter);
        //如果只有单个文件，则直接执行引入
        if (fileInfos.size() == 1) {
            // With one file, the per-file result is returned as it is, so the batch title and the
            // per-batch timing report are not produced.
            return executeExcelImport(fileInfos.get(0).get("url"), fileInfos.get(0).get("fileName"), showParameter);
        }

        //如果有多个excel文件，则依次执行引入
        for (int i = 1; i <= fileInfos.size(); i++) {
            Map<String, String> fileInfo = fileInfos.get(i - 1);
            long start = System.currentTimeMillis();
            final SubDataInstallResult subResult = executeExcelImport(fileInfo.get("url"), fileInfo.get("fileName"), showParameter);
            sumResult.append(String.format(ResManager.loadKDString("\n第%1$d批    引入耗时%2$s \n%3$s",
                    "StdImportHelper_8", "imsc-cc", new Object[0]), i, CommonUtils.getUsedTime(start, System.currentTimeMillis()), subResult.getReport()));
            // A later success never sets the flag back, so one failed file marks the whole batch
            // as failed while the loop still imports the remaining files.
            if (!subResult.isSuccess()) {
                sumResult.setSuccess(false);
            }
            //总计
            sumResult.setTotal(sumResult.getTotal() + subResult.getTotal());
            // Counts are summed across files: with 10 and 5 records, 2 of them failing in the
            // second file, the summary shows total 15 and failed 2.
            sumResult.setFailed(sumResult.getFailed() + subResult.getFailed());
        }
        return sumResult;
    }

    /**
     * 执行引入
     * 后台打开引入页面模拟前台引入操作，异步引入excel，读取引入日志对象，获取引入结果
     *
     * @param fileUrl       单个文件url
     * @param fileName      文件名
     * @param showParameter 标准引入参数
     * @return 数据包安装结果
     */
    private static SubDataInstallResult executeExcelImport(String fileUrl, String fileName, FormShowParameter showParameter) {
        // The result is named after the file, so each batch report shows which workbook it covers.
        SubDataInstallResult result = new SubDataInstallResult(fileName);
        // These values are read from custom parameters already set on showParameter; ListName also
        // names the import log created next.
        String formId = (String) showParameter.getCustomParam("BillFormId");
        String serviceAppId = (String) showParameter.getCustomParam("ServiceAppId");
        String entityDisplayName = (String) showParameter.getCustomParam("ListName"); //导入日志名字
        Object logId = StdImportLoggerHelper.createImportLog(entityDisplayName); //创建导入日志
        // The url and the new log id are written before the page is opened from this parameter, so
        // each call's page gets its own file and log.
        showParameter.setCustomParam("Url", CommonUtils.checkUrl(fileUrl));
        showParameter.setCustomParam("logId", logId);

        try {
            //打开引入页面
            String pageId = ImportParamAdapterProxy.openFormView(formId, showParameter);
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            if (view == null) {
                final String msg = "引入失败，可能未开放该业务对象的引入操作或用户没有引入权限。请尝试更换登录用户或分配该业务对象的权限之后再试。";
                return result.setError(ResManager.loadKDString(msg,
                        "StdImportHelper_9", "imsc-cc", new Object[0]));
            }
            //发送引入请求
            DispatchServiceHelper.invokeBOSServiceByAppId(serviceAppId, "importService", "startImport", new Object[]{pageId, logId.toString()});
            // Blocks until the log row is marked complete or the wait fails; any non-empty text
            // returned is an error and skips result parsing.
            String msg = StdImportLoggerHelper.wait2ImportEnd(logId, formId, pageId); //等待引入结束
            if (!StringUtils.isEmpty(msg)) {
                result.setError(msg);
                return result;
            }
            StdImportLoggerHelper.parseExcelImportResult(logId, result); //引入结果解析
            return result;
        } catch (Exception e) {
            // Any exception from opening, starting, waiting or parsing becomes an error result
            // with the exception detail appended, so the batch loop goes on with the next file.
            return result
                    .setError(ResManager.loadKDString("引入时出现未知异常，请检查数据。",
                            "StdImportHelper_10", "imsc-cc", new Object[0]))
                    .append(CommonUtils.getExceptionDetailInfo(e));
        }
    }
}
