/*
 * Installs a data package by sending the contents of each file to a remote service's importPacket
 * method and gathering the results per file. installPacket reads the cloud, app and service names,
 * the transfer type and custom parameters from the plugin JSON, and builds one parameter map for
 * all calls. It then feeds each zip entry, or the single plain file, through
 * executeMicroImportPacket. That method buffers the bytes and attaches them as a temporary-file
 * URL or a byte array. It then calls MicroServiceHandler and checks the returned map's code and
 * msg. The total and success counts then decide the summary that getFileImportTips writes.
 */
package kd.imsc.cc.business.install.microservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.enums.FileTransferType;

import org.apache.commons.io.FileUtils;

/**
 * @Description: 微服务接口实现
 */
public class MicroSubPackageHandlerImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(MicroSubPackageHandlerImpl.class);

    /**
     * Method names sent to the service; only IMPORT_PACKET is called here, while EXPORT_PACKET
     * only selects the export checks and messages in validation.
     */
    public static final String IMPORT_PACKET = "importPacket";
    public static final String EXPORT_PACKET = "exportPacket";
    /**
     * 微服务云
     */
    public static final String CLOUD = "cloud";
    /**
     * 微服务所在应用id
     */
    public static final String APP_ID = "appid";
    /**
     * 微服务所在服务名
     */
    public static final String SERVICE_NAME = "servicename";
    /**
     * 分页微服务调用时每页行数
     */
    public static final String BATCH_COUNT = "batchcount";
    /**
     * 微服务自定义参数
     */
    public static final String PARAMS = "params";

    /**
     * One handler instance reused for every file's call.
     */
    private final MicroServiceHandler microServiceHandler = new MicroServiceHandler();
    /**
     * Key under which raw bytes are sent in byte-array mode, and under which an export reply must
     * return its bytes.
     */
    public static final String BYTE_ARR = "byte_arr";

    private String getMicroFail() {
        return ResManager.loadKDString("微服务分批处理数据出错，批次编号：%s，错误原因：", "MicroSubPackageHandlerImpl_0", "imsc-cc", new Object[0]);
    }


    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        Map<String, Object> customParam = configInfo.getDataTransferMap();
        String fileUrl = configInfo.getFileDirectory();
        String fileName = configInfo.getFileName();
        String serviceConfig = configInfo.getPlugin();
        // The plugin string is JSON holding cloud, appid, servicename, filetransfertype and
        // params.
        JSONObject obj = JSON.parseObject(serviceConfig);
        String fileTransferType = obj.getString("filetransfertype");
        String microCustomParamStr = obj.getString(PARAMS);
        MicroServiceParam microServiceParam = getMicroServiceParam(obj, IMPORT_PACKET);
        SubDataInstallResult sdpOutputParams = new SubDataInstallResult();
        sdpOutputParams.setFileName(fileName);

        int totalFileNum = 0;
        int successFileNum = 0;
        // This single map is reused across files: file_name and import_url or byte_arr are
        // overwritten for each file rather than rebuilt.
        Map<String, Object> microParamMap = new HashMap<>(8);
        microParamMap.put("entity_number", info.getFormId());
        microParamMap.put("entity_name", info.getName());
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put(PARAMS, microCustomParamStr);
        microServiceParam.setParas(microParamMap);
        // Custom entries are put after the fixed keys, so a custom key such as entity_number
        // replaces the value set above.
        if (customParam != null) {
            microParamMap.putAll(customParam);
        }

        // A zip, like any other file, is read from the local directory plus file name.
        if (fileName.endsWith(".zip")) {
            File file = new File(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
            try (InputStream inputStream = FileUtils.openInputStream(file);
                 ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
                ZipEntry zipEntry;
                // Each entry, including any directory entry, adds one to the total; the zip stream
                // yields only the current entry's bytes until the next getNextEntry.
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    totalFileNum++;
                    boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams, microParamMap, zipInputStream, zipEntry.getName());
                    if (importSuccess) {
                        successFileNum++;
                    }
                }
            } catch (IOException e) {
                // Entries handled before the read error keep their counts; for example, an error
                // after 2 of 5 entries leaves a total of 2.
                logger.error(e);
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常:", "MicroSubPackageHandlerImpl_1", "imsc-cc", new Object[0]) + e.getMessage());
                sdpOutputParams.setSuccess(false);
            }
        } else {
            // A non-zip file always counts as exactly one file.
            try (InputStream inputStream = FileUtils.openInputStream(new File(fileUrl + File.separator + fileName))) {
                totalFileNum = 1;
                boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams, microParamMap, inputStream, fileName);
                if (importSuccess) {
                    successFileNum = 1;
                }
            } catch (IOException e) {
                logger.error(e);
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常:", "MicroSubPackageHandlerImpl_1", "imsc-cc", new Object[0]) + e.getMessage());
                sdpOutputParams.setSuccess(false);
            }
        }
        sdpOutputParams.setTotal(totalFileNum);
        // For example, 4 zip entries with 3 successes give a total of 4 and 1 failed.
        sdpOutputParams.setFailed(totalFileNum - successFileNum);
        getFileImportTips(sdpOutputParams, totalFileNum, successFileNum);
        logger.info("微服务导入数据包处理完成,结果为{}", sdpOutputParams);
        return sdpOutputParams;
    }

    @Override
    public boolean isZipFileNeedUnzip() {
        // Zips are left packed because installPacket walks their entries itself.
        return false;
    }

    /**
     * Fills only the routing fields from the JSON; the caller must set the call arguments with
     * setParas.
     */
    public MicroServiceParam getMicroServiceParam(JSONObject obj, String methodName) {
        String cloudNumber = obj.getString(CLOUD);
        String appNumber = obj.getString(APP_ID);
        String serviceName = obj.getString(SERVICE_NAME);

        MicroServiceParam microServiceParam = new MicroServiceParam();
        microServiceParam.setCloudNumber(cloudNumber);
        microServiceParam.setAppNumber(appNumber);
        microServiceParam.setServiceName(serviceName);
        microServiceParam.setMethodName(methodName);

        return microServiceParam;
    }

    /**
     * Returns true only when the service replies with code 0; every other outcome appends a reason
     * and returns false. The whole input is buffered in memory before the call.
     */
    private boolean executeMicroImportPacket(String fileTransferType, MicroServiceParam microServiceParam, SubDataInstallResult sdpOutputParams, Map<String, Object> microParamMap, InputStream inputStream, String fileName) throws IOException {
        microParamMap.put("file_name", fileName);
        Map<String, Object> resultMap;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            kd.imsc.cc.common.utils.FileUtils.inputStreamToOutputStream(inputStream, byteArrayOutputStream);
            getImportFileParams(fileTransferType, microParamMap, fileName, byteArrayOutputStream);
            try {
                // Any exception from the call, including a non-Map result failing this cast, is
                // caught and counted as a failed file.
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception execException) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("微服务分批导入数据出错，批次文件：%1$s, 错误原因：%2$s", "MicroSubPackageHandlerImpl_2", "imsc-cc", new Object[0]), fileName, execException.getMessage()));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            // A malformed reply appends its reason but leaves the success flag alone; the file
            // still counts as failed, so getFileImportTips marks the whole result failed.
            if (isWrongMicroServiceParams(resultMap, IMPORT_PACKET, fileTransferType, sdpOutputParams)) {
                return false;
            }
            // code is known to be present; its text is parsed, so 0 and "0" both mean success, and
            // non-numeric text throws NumberFormatException out of installPacket.
            int code = Integer.parseInt(resultMap.get("code").toString());
            if (code == 0) {
                return true;
            } else {
                sdpOutputParams.append(String.format(ResManager.loadKDString("文件名：%1$s, 数据处理出错，错误原因：%2$s", "MicroSubPackageHandlerImpl_3", "imsc-cc", new Object[0]), fileName, resultMap.get("msg")));
                sdpOutputParams.setSuccess(false);
                return false;
            }
        }
    }


    /**
     * The TempFile type stores the bytes in the temp-file cache with a lifetime argument of 28800
     * and sends the URL as import_url. A relative URL beginning "tempfile" gets the domain context
     * URL and a slash in front. Every other type, null included, sends the bytes as byte_arr.
     */
    public void getImportFileParams(String fileTransferType, Map<String, Object> microParamMap, String fileName, ByteArrayOutputStream byteArrayOutputStream) {
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String tempFileUrl = cache.saveAsUrl(fileName, byteArrayOutputStream.toByteArray(), 28800);
            if (tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")) {
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
            microParamMap.put("import_url", tempFileUrl);
        } else {
            microParamMap.put(BYTE_ARR, byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * Returns true, with a reason appended, at the first check that fails: the map is null or
     * empty, code is missing, a nonzero code has no msg, or an export success lacks its payload.
     * For example, {code:1} fails, but {code:0} passes for an import.
     */
    public boolean isWrongMicroServiceParams(Map<String, Object> resultMap, String method, String fileTransferType, SubDataInstallResult sdpOutputParams) {
        if (resultMap == null || resultMap.isEmpty()) {
            // The hint lists the keys required for the method named: code and msg for import, plus
            // export_url or byte_arr for export.
            sdpOutputParams.append(String.format(ResManager.loadKDString("微服务返回参数为空，请确认。%1$s方法需要返回map参数为%2$s", "MicroSubPackageHandlerImpl_4", "imsc-cc", new Object[0]), method, EXPORT_PACKET.equals(method) ? ResManager.loadKDString("code,msg,export_url（传输类型为临时文件时），byte_arr（传输类型为byte数组时）", "MicroSubPackageHandlerImpl_5", "imsc-cc", new Object[0]) : "code,msg"));
            return true;
        }
        if (!resultMap.containsKey("code")) {
            sdpOutputParams.append(ResManager.loadKDString("微服务返回参数异常，必须返回code（微服务执行状态）。", "MicroSubPackageHandlerImpl_6", "imsc-cc", new Object[0]));
            return true;
        } else {
            int code = Integer.parseInt(resultMap.getOrDefault("code", 1).toString());
            if (code != 0 && !resultMap.containsKey("msg")) {
                sdpOutputParams.append(ResManager.loadKDString("处理的数据未成功时，必须返回msg（错误信息）,可选返回dev_msg（堆栈信息）。", "MicroSubPackageHandlerImpl_7", "imsc-cc", new Object[0]));
                return true;
            }
            if (code == 0 && EXPORT_PACKET.equals(method)) {
                return !isRightExportMicroServiceParams(resultMap, fileTransferType, sdpOutputParams);
            }
            return false;
        }
    }

    public boolean isRightExportMicroServiceParams(Map<String, Object> resultMap, String fileTransferType, SubDataInstallResult sdpOutputParams) {
        // Byte-array mode requires byte_arr; any other type, including TempFile or null, requires
        // export_url instead.
        if (FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
            if (!resultMap.containsKey(BYTE_ARR)) {
                sdpOutputParams.append(ResManager.loadKDString("导出数据必须返回byte_arr（导出的byte数组）。", "MicroSubPackageHandlerImpl_8", "imsc-cc", new Object[0]));
                return false;
            }
        } else if (!resultMap.containsKey("export_url")) {
            sdpOutputParams.append(ResManager.loadKDString("导出数据必须返回export_url（导出的临时文件地址）。", "MicroSubPackageHandlerImpl_9", "imsc-cc", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Equal counts, 0 of 0 included, mark success unless reading the file already failed. Otherwise
     * a summary is put before the collected messages. For example, 3 files with 1 success give the
     * partial-failure text with 3 and 1.
     */
    public void getFileImportTips(SubDataInstallResult sdpOutputParams, int totalFileNum, int successFileNum) {
        if (successFileNum == totalFileNum && sdpOutputParams.isSuccess()) {
            sdpOutputParams.setSuccess(true);
        } else if (successFileNum > 0) {
            sdpOutputParams.getMsg().insert(0, String.format(ResManager.loadKDString("存在导入不成功的文件，总文件数：%1$s,成功文件数：%2$s", "MicroSubPackageHandlerImpl_10", "imsc-cc", new Object[0]), totalFileNum, successFileNum));
            sdpOutputParams.setSuccess(false);
        } else {
            // Also reached with 0 of 0 when the file could not be read, which gives the all-failed
            // text with a total of 0 before the read-error message.
            sdpOutputParams.getMsg().insert(0, String.format(ResManager.loadKDString("文件全部导入不成功，总文件数：%s；", "MicroSubPackageHandlerImpl_11", "imsc-cc", new Object[0]), totalFileNum));
            sdpOutputParams.setSuccess(false);
        }
    }
}
