/*
 * Downloads a data package archive, unzips it, reads its configuration file and installs each
 * sub-package it lists. The work runs in two calls. invokeDataPackageInstallCheck builds
 * per-sub-package replacement settings and hands them to the listeners.
 * invokeDataPackageInstallStage verifies MD5 hashes, picks and validates a handler for each
 * sub-package, then installs the selected ones in install-code order. Between the two steps the
 * proxy keeps the parsed config, the handler map and the user's replacement choices as fields.
 * release clears these fields and deletes the unzipped files; errors reach the install and preview
 * listeners through callbacks instead of being thrown.
 */
package kd.imsc.cc.business.proxy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.executor.TaskHelper;
import kd.imsc.cc.business.factory.SubDataPackageDispatchFactory;
import kd.imsc.cc.business.helper.PermissionHelper;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.install.IDataPackagePreviewListener;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.business.install.log.DataPackageInstallLogHelper;
import kd.imsc.cc.business.install.microservice.MicroSubPackageHandlerImpl;
import kd.imsc.cc.business.install.plugin.PluginAdapterHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.constants.iprm.constant.FormIdConstant.InstallLogConstant.InstallStatusConstant;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.enums.InstallWay;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.CommonUtils;

import org.apache.commons.io.FileUtils;

public class DataPackageInstallerProxy {

    /**
     * Each failure is logged here before it is turned into a listener callback, because the public
     * entry points do not rethrow a KdXkIprmException.
     */
    private static final Log logger = LogFactory.getLog(DataPackageInstallerProxy.class);

    /**
     * Package descriptor supplying the id, source type, download url and extra flags such as
     * dataencrypt; a null model is rejected with code 404 before any download.
     */
    private DataPackageInputModel inputModel;

    /**
     * Root folder of the unzipped package. It holds the configuration JSON and every sub-package
     * file, and release deletes its parent folder.
     */
    private File dataPackageRootFile;

    /**
     * Handler chosen for each sub-package during the file check. A sub-package with no usable
     * handler has no entry, so the install stage records it as failed.
     */
    private Map<SubDataConfigureInfo, ISubPackageHandler> subDataInstallMap;

    /**
     * 存放配置文件的信息 属于替换前的值
     */
    private JSONObject configObj;

    /**
     * subdatapacket 内容 属于替换前值
     */
    private List<SubDataConfigureInfo> subDataConfigList;

    /**
     * User choices per sub-package file name (install or not, replacement values), returned by the
     * listener after the pre-check or fetched lazily in isSubDataPackageInstall.
     */
    private Map<String, DataPackageModifyResult> modifyResultMap;

    /**
     * Receives info, modify, progress, finish and fail events; when null, the install stage has no
     * source for modifyResultMap and stops with code 1001.
     */
    private IDataPackageInstallListener listener;

    /**
     * Optional schedule task id; when set, the install loop polls it after each sub-package so a
     * stopped task ends the loop early.
     */
    private String taskId;

    /**
     * Preview-only listener; it receives the modify configs and failures but its replacement
     * answer is not stored.
     */
    private IDataPackagePreviewListener previewListener;

    /**
     * Every other constructor chains here so the handler map always exists before the file check
     * fills it.
     */
    public DataPackageInstallerProxy(DataPackageInputModel inputModel){
        this.inputModel = inputModel;
        subDataInstallMap = new HashMap<>();
    }

    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackageInstallListener listener){
        this(inputModel);
        this.listener = listener;
    }

    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackageInstallListener listener, String taskId){
        this(inputModel);
        this.listener = listener;
        this.taskId = taskId;
    }

    public DataPackageInstallerProxy(DataPackageInputModel inputModel, IDataPackagePreviewListener previewListener){
        this(inputModel);
        this.previewListener = previewListener;
    }

    /**
     * 配置安装流程开始
     */
    public void invokeDataPackageInstallCheck() {
        // Defaults to releasing resources, so a later install stage on the same instance downloads
        // and parses the package again.
        invokeDataPackageInstallCheck(true);
    }

    /**
     * Passing release=false keeps the downloaded files and parsed config list, so a following
     * invokeDataPackageInstallStage skips the download because init only runs when the list is
     * empty. Only KdXkIprmException is turned into a fail event here; other runtime exceptions
     * still propagate after the finally block.
     */
    public void invokeDataPackageInstallCheck(boolean release) {
        try {
            if (inputModel == null) {
                throw new KdXkIprmException(ResManager.loadKDString("安装流程入参异常。","DataPackageInstallerProxy_0", "imsc-cc", new Object[0]), 404);
            }
            //执行安装的预检查
            init();
            subDataPackageInstallPreCheck();
        }catch (KdXkIprmException e){
            logger.error(e);
            sendInstallFailEvent(e.getCode(), e.getMessage());
        }finally{
            if (release) {
                release();
            }
        }
    }

    /**
     * 开始数据包加载
     */
    public void invokeDataPackageInstallStage(){
        try{
            if (inputModel == null) {
                throw new KdXkIprmException(ResManager.loadKDString("安装流程入参异常。","DataPackageInstallerProxy_0", "imsc-cc", new Object[0]), 404);
            }
            // Reuses the files from an unreleased check call if present; otherwise downloads and
            // parses from scratch.
            init();
            // md5 检验
            totalDataPackageFileCheck();
            // Runs only if every hash and handler check passed, since both throw on failure.
            startSubDataPackageInstall();
        } catch (KdXkIprmException e) {
            logger.error("内容包加载异常：", e);
            sendInstallFailEvent(e.getCode(), e.getMessage());
        } catch (Exception re){
            logger.error("内容包加载异常：", re);
            sendInstallFailEvent(500, ResManager.loadKDString("内容包加载失败，请稍后重试。","DataPackageInstallerProxy_1", "imsc-cc", new Object[0]));
        } finally{
            // Always releases, so an instance cannot run a second install without downloading the
            // package again.
            release();
        }
    }

    /**
     * Fetches the archive as <id>.zip into a new temporary folder and unzips it, setting
     * dataPackageRootFile. The 10001 empty-url exceptions are raised inside the try, so the catch
     * below rewraps them and callers see code 1004.
     */
    private void dataPackageDownload() throws KdXkIprmException {
        logger.info("inputModel {}", inputModel.toString());
        File downloadDir = null;
        try {
            // 数据包唯一id+"-"+目录
            String dirName = String.format("%s-", inputModel.getId());
            downloadDir = IprmFileUtils.createTempFile(dirName);
            File dFile = new File(downloadDir.getAbsolutePath() + File.separator + inputModel.getId() + ".zip");
            // "localtab" packages come from the attachment file service; every other type resolves
            // a download url from the resource list by id alone.
            if ("localtab".equals(inputModel.getType())) {
                String resourceFileUrl = inputModel.getResourceFileUrl();
                if(StringUtils.isEmpty(resourceFileUrl)){
                    throw new KdXkIprmException(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。","DataPackageInstallerProxy_2", "imsc-cc", new Object[0]), 10001);
                }
                FileService fs = FileServiceFactory.getAttachmentFileService();
                try (InputStream in = fs.getInputStream(resourceFileUrl)) {
                    // REPLACE_EXISTING lets the copy overwrite a stale zip with the same id-based
                    // name.
                    Files.copy(in, dFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                dataPackageRootFile = IprmFileUtils.unzipPackage(dFile);
            } else {
                // 只需要ID 即可取到下载的地址
                String url = ResourceListProxy.downloadFile(inputModel.getId());
                if(StringUtils.isEmpty(url)){
                    throw new KdXkIprmException(ResManager.loadKDString("文件下载地址为空，请联系系统管理员。","DataPackageInstallerProxy_2", "imsc-cc", new Object[0]), 10001);
                }
                // Connection timeout 5000 ms and read timeout 120000 ms, so a stalled server fails
                // the download after two minutes of no data.
                FileUtils.copyURLToFile(IprmFileUtils.linkToURL(url), dFile, 5000, 120000);
                dataPackageRootFile = IprmFileUtils.unzipPackage(dFile);
            }
            logger.info("downLoad file finish  dirPath {}", dataPackageRootFile.getAbsolutePath());
        }catch (Exception e){
            logger.error("文件下载失败|", e);
            // release() only finds the folder through the unzipped root, which is not set here
            FileUtils.deleteQuietly(downloadDir);
            throw new KdXkIprmException(ResManager.loadKDString("文件下载失败，请检查数据包是否存在并且可用。","DataPackageInstallerProxy_3", "imsc-cc", new Object[0]), e, 1004);
        }
    }

    /**
     * Download and parse happen only when no sub-package list is cached, which lets a check call
     * made with release=false share its files with the install stage.
     */
    private void init() throws KdXkIprmException {
        if(subDataConfigList  == null || subDataConfigList.isEmpty()) {
            // 外层资源下载
            dataPackageDownload();
            // 数据包zip解析
            initDataPackageStreamParse();
        }
    }

    /**
     * 数据安装包解析
     */
    private void initDataPackageStreamParse() throws KdXkIprmException {
        // Accepts either datapackage_configure.json or, as a fallback,
        // cc_datapackage_configure.json in the unzipped root; all parse failures use code 401.
        if(dataPackageRootFile != null && dataPackageRootFile.exists()){
            //找配置文件
            File configureFile = new File(dataPackageRootFile.getAbsolutePath() + File.separator + "datapackage_configure.json");
            if(!configureFile.exists()){
                configureFile = new File(dataPackageRootFile.getAbsolutePath() + File.separator + "cc_datapackage_configure.json");
                if(!configureFile.exists()) {
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包配置文件不存在", "DataPackageInstallerProxy_5", "imsc-cc", new Object[0]), 401);
                }
            }

            try {
                String configureInfo = FileUtils.readFileToString(configureFile, "UTF-8");
                if(StringUtils.isEmpty(configureInfo)){
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包安装配置文件为空。","DataPackageInstallerProxy_6", "imsc-cc", new Object[0]), 401);
                }
                // The whole parsed object is kept because its top-level keys also carry the
                // expected MD5 of each sub-package file, looked up later by file name.
                configObj = JSON.parseObject(configureInfo);
                JSONArray subDataArray = configObj.getJSONArray("subdatapacket");
                if(subDataArray == null || subDataArray.isEmpty()){
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包中没有子包信息。","DataPackageInstallerProxy_7", "imsc-cc", new Object[0]), 401);
                }
                subDataConfigList = subDataArray.toJavaList(SubDataConfigureInfo.class);
                if(subDataConfigList == null || subDataConfigList.isEmpty()){
                    throw new KdXkIprmException(ResManager.loadKDString("数据安装包中没有子包安装转换信息。","DataPackageInstallerProxy_8", "imsc-cc", new Object[0]), 401);
                }
                logger.info("subDataConfigList：{}", JSON.toJSONString(subDataConfigList));
            } catch (IOException e) {
                // IO read errors are wrapped with the same 401 code but keep the original
                // exception's message instead of a localized one.
                throw new KdXkIprmException(e, 401);
            }catch (JSONException e) {
                throw new KdXkIprmException(ResManager.loadKDString("数据安装包JSON配置文件格式化异常。","DataPackageInstallerProxy_9", "imsc-cc", new Object[0]), e, 401);
            }

        } else {
            throw new KdXkIprmException(ResManager.loadKDString("数据安装包文件异常或本地不存在。","DataPackageInstallerProxy_4", "imsc-cc", new Object[0]), 401);
        }
    }

    /**
     *   检验Json中加密信息是否和文件的Md5匹配
     */
    private void totalDataPackageFileCheck() throws KdXkIprmException {
        // Depends on init having filled configObj and subDataConfigList; a missing or empty object
        // fails with 402.
        if(configObj == null || configObj.isEmpty()){
            throw new KdXkIprmException(ResManager.loadKDString("配置数据为空。","DataPackageInstallerProxy_10", "imsc-cc", new Object[0]), 402);
        }
        // The outer archive always counts as one package, so listeners receive for example (1, 3)
        // for a package with three sub-packages.
        int totalCount = 1;
        int subCount = subDataConfigList.size();
        //有多少个子包
        sendDataPackageInfoEvent(totalCount, subCount);
        StringBuilder totalCheckMsgBuilder = new StringBuilder();
        for (SubDataConfigureInfo configInfo : subDataConfigList) {
            String fileName = configInfo.getFileName();
            // Sub-package paths are resolved against the local unzip folder, overwriting whatever
            // directory the config held.
            configInfo.setFileDirectory(dataPackageRootFile.getAbsolutePath());
            String path = configInfo.getFileDirectory() + File.separator + fileName;
            String md5 = IprmFileUtils.getFileMd5(path);
            logger.info("文件 {} md5检查 原始值 {} 计算值 {}", fileName, configObj.getString(fileName), md5);
            // A file whose name has no MD5 entry in the config gives null here and is reported as
            // modified. All mismatches are collected first, so one 3001 error lists every changed
            // file.
            if (!md5.equals(configObj.getString(fileName))) {
                totalCheckMsgBuilder.append(String.format(ResManager.loadKDString("检查到文件“%1$s”内容被修改，无法加载。","DataPackageInstallerProxy_11", "imsc-cc", new Object[0]), fileName)).append("\n");
            }
        }
        String totalMsg = totalCheckMsgBuilder.toString();
        if(!StringUtils.isEmpty(totalMsg)){
            throw new KdXkIprmException(totalMsg, 3001);
        }
        // 预检查，合法性校验
        subDataPackageFileCheck();
    }

    /**
     * Picks a handler per sub-package from its install way and runs that handler's file check.
     * Failed checks are gathered, and one 402 exception lists all of them after the loop.
     */
    private void subDataPackageFileCheck() throws KdXkIprmException {
        StringBuilder errorMsgBuilder = new StringBuilder();
        boolean checkResult = true;
        for (int i = 0, size =subDataConfigList.size(); i < size; i++) {
            SubDataConfigureInfo configInfo = subDataConfigList.get(i);
            logger.info("Start Check SubDataPackage fileName {} code {} ",configInfo.getFileName(),configInfo.getInstallCode());
            InstallWay installWay = InstallWay.findInstallWayWithType(configInfo.getInstallWay());
            ISubPackageHandler subDataPackageHandler = null;
            try{
                // EXCEL and JSON use a handler chosen by way, a custom plugin is loaded by its
                // adapted class name, and micro-service packages share one registered singleton.
                switch (installWay){
                    case EXCEL:
                    case JSON:
                        subDataPackageHandler = SubDataPackageDispatchFactory.getSubDataPackageWithInstallWay(installWay);
                        break;
                    case CUSTOM_PLUGIN:
                        // 兼容包中插件的兼容性
                        configInfo.setPlugin(PluginAdapterHelper.pluginAdapter(configInfo.getPlugin()));
                        subDataPackageHandler = SubDataPackageDispatchFactory.getSubDataPackageWithClassName(configInfo.getPlugin());
                        break;
                    case MICRO_SERVICE:
                        subDataPackageHandler = TypesContainer.getOrRegisterSingletonInstance(MicroSubPackageHandlerImpl.class.getName());
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e){
                logger.error(e);
            } catch (RuntimeException e){
                logger.error(e);
            }
            // A missing handler only produces a warning, not a check failure, so the package still
            // proceeds and this sub-package is later recorded as failed during install.
            if(subDataPackageHandler == null){
                String msg = String.format(ResManager.loadKDString("子包“%1$s”不支持选定的安装方式。","DataPackageInstallerProxy_12", "imsc-cc", new Object[0]), installWay.name());
                if(installWay == InstallWay.CUSTOM_PLUGIN){
                    msg = configInfo.getFileName() + " " + String.format(ResManager.loadKDString("子包“%1$s”不支持安装方式“%2$s”。","DataPackageInstallerProxy_13", "imsc-cc", new Object[0]), installWay.name(), configInfo.getPlugin());
                }
                logger.warn(msg);
            } else {
                // 对子包中的数据合法性进行检查
                logger.info("SubDataPackageHandler {}",subDataPackageHandler.getClass().getName());
                SubDataCheckResult subDataCheckResult = subDataPackageHandler.checkSubDataPackageFile(configInfo);
                // The handler is registered even when its check fails; this does not matter
                // because a failed check aborts the stage below.
                subDataInstallMap.put(configInfo, subDataPackageHandler);
                // Once any result is false the flag stays false, so one bad sub-package blocks the
                // whole install.
                checkResult = checkResult && subDataCheckResult.isSuccess();
                if(!subDataCheckResult.isSuccess()){
                    errorMsgBuilder.append(ResManager.loadKDString("子包数据：","DataPackageInstallerProxy_14", "imsc-cc", new Object[0])).append(configInfo.getConfigItemName())
                            .append(ResManager.loadKDString("异常原因：","DataPackageInstallerProxy_15", "imsc-cc", new Object[0])).append(subDataCheckResult.getErrorMsg()).append("\r\n");
                }
            }
        }
        if(!checkResult){
            // 如果有一个数据包不合法，直接打断
            throw new KdXkIprmException(errorMsgBuilder.toString(), 402);
        }
        // 检查成功，继续加载
        logger.info("所有子包检查通过");
    }

    /**
     * 执行安装的预检查
     */
    private void subDataPackageInstallPreCheck(){
        // Builds one modify config per sub-package, keyed by file name in config order, and passes
        // them to the listeners so the user can choose replacements.
        String pid = inputModel.getId();
        //保存替换逻辑
        Map<String, DataPackageModifyConfig> dataModifyConfigMap = new LinkedHashMap<>(subDataConfigList.size());
        for (SubDataConfigureInfo configInfo : subDataConfigList) {
            // Looks up how often this file of this package already appears in the install log, so
            // the listener can show prior installs.
            int installCount = DataPackageInstallLogHelper.getDataPackageInstallCount(pid, configInfo.getFileName(), 1);
            // 构建安装数据
            DataPackageModifyConfig modifyConfig = new DataPackageModifyConfig();
            modifyConfig.setInstallCount(installCount);
            if(configInfo.getInstallInfo() != null) {
                // 取最新解析的信息
                modifyConfig.setReplaceRegMap(configInfo.getInstallInfo().getDataModifyMap());
                modifyConfig.setOpen(configInfo.getInstallInfo().isOpen());
                modifyConfig.setFormId(configInfo.getInstallInfo().getFormId());
            }
            configInfo.setFileDirectory(dataPackageRootFile.getAbsolutePath());
            modifyConfig.setPath(configInfo.getFileDirectory() + File.separator + configInfo.getFileName());
            modifyConfig.setDyObjName(configInfo.getConfigItemName());
            modifyConfig.setDyObjType(configInfo.getDyType());
            // 数据是否加密
            modifyConfig.setDataEncrypt(Boolean.parseBoolean(String.valueOf(inputModel.getObjInfoMap().get("dataencrypt"))));
            // Sub-packages sharing a file name collapse into one entry, the last one winning.
            dataModifyConfigMap.put(configInfo.getFileName(), modifyConfig);
        }
        sendDataPackageModifyEvent(dataModifyConfigMap);
    }

    /**
     * Installs the selected sub-packages in ascending install code, reports progress after each
     * one, then saves and uploads an install log and sends the finish event.
     */
    private void startSubDataPackageInstall() throws KdXkIprmException {
        StringBuilder msg = new StringBuilder();
        // 安装排序
        Collections.sort(subDataConfigList, Comparator.comparing(SubDataConfigureInfo::getInstallCode));
        //加全局单据安装结果
        Map<SubDataConfigureInfo, SubDataInstallResult> installResultMap = new LinkedHashMap<>(subDataConfigList.size());
        long startTime = System.currentTimeMillis();
        long subStartTime;
        List<String> fileNames = new ArrayList<>();
        // The index counts skipped sub-packages too, so report numbers may have gaps, for example
        // "1:" and "3:" when the second is not selected.
        for (int i = 0; i < subDataConfigList.size(); i++) {
            SubDataConfigureInfo info = subDataConfigList.get(i);
            logger.info("Start Load SubDataPackage fileName {} code {} ",info.getFileName(),info.getInstallCode());
            if(isSubDataPackageInstall(info)) {
                ISubPackageHandler subHandler = subDataInstallMap.get(info);
                SubDataInstallResult result = null;
                subStartTime =System.currentTimeMillis();
                // A sub-package without a handler gets a synthetic result of 1 total and 1 failed,
                // so it counts as a failure instead of being silently dropped.
                if (subHandler == null) {
                    result = new SubDataInstallResult(info.getFileName());
                    result.setTotal(1);
                    result.setFailed(1);
                    result.setError(String.format(ResManager.loadKDString("无法安装该数据包。找不到数据包加载器“%1$s”。", "DataPackageInstallerProxy_16", "imsc-cc", new Object[0]), info.getPlugin()));
                } else {
                    // Applies the user's replacement choices to the sub-package data before
                    // installing it.
                    subHandler.subPackageDataModify(info, modifyResultMap.get(info.getFileName()));
                    result = subHandler.installPacket(info, info.getInstallInfo());
                }
                if(info.getInstallInfo() != null && info.getInstallInfo().isOpen()){
                    result.setFormId(info.getInstallInfo().getFormId());
                }
                long endTime = System.currentTimeMillis();
                result.setStartTime(subStartTime);
                result.setUserTime(CommonUtils.getUsedTime(subStartTime, endTime));
                result.setEndTime(endTime);

                msg.append(i + 1).append(": ").append(result.getSimpleReport()).append('\n');
                fileNames.add(info.getFileName());
                String fileInfo = IprmFileUtils.getFileNameWithOutExtension(info.getFileName());
                installResultMap.put(info, result);
                logger.info("执行结果为{}",result);
                int subStatus = getSubStatus(result);
                sendInstallProgressEvent(fileInfo, result, subStatus);
                // The stop check comes after the progress event, so the current sub-package is
                // fully reported. The remaining ones are skipped, but the log is still saved and
                // the finish event still fires.
                if (!StringUtils.isEmpty(taskId) && TaskHelper.isStop(taskId)) {
                    break;
                }
            }
        }
        long endTime = System.currentTimeMillis();
        DynamicObject logDyObj = DataPackageInstallLogHelper.convertInstallLogObj(inputModel, msg.toString(), installResultMap, startTime, endTime);
        // The overall status is computed by the log helper from all results and is read back so
        // the finish event carries the same value as the saved log.
        int status = logDyObj.getInt("status");
        String logId = DataPackageInstallLogHelper.saveDataPackageInstallInfo(logDyObj);
        // 完成之后上传安装日志
        DataPackageInstallLogHelper.sendInstallLogToGcp(logDyObj);
        sendInstallFinishEvent(msg.toString(), logId, status, fileNames);
    }

    /**
     * Maps a result to success, partial or fail. For example 10 total with 3 failed is partial
     * (10-3=7>0), while 1 total with 1 failed leaves 0 and is a failure.
     */
    private int getSubStatus(SubDataInstallResult result) {
        int subStatus = 0;
        if (result.isSuccess()) {
            subStatus = InstallStatusConstant.SUCCESS;
        } else if (result.getTotal() - result.getFailed() > 0) {
            subStatus = InstallStatusConstant.PART_SUCCESS;
        } else {
            subStatus = InstallStatusConstant.FAIL;
        }
        return subStatus;
    }

    /**
     * 标记数据包是否安装
     */
    private boolean isSubDataPackageInstall(SubDataConfigureInfo info) throws KdXkIprmException {
        // Fetches the user's choices from the listener only when the pre-check did not already
        // store them, for example when the install stage runs on a fresh proxy.
        if (listener != null && modifyResultMap == null) {
            modifyResultMap = listener.getDataPackageReplaceAsync();
        }
        // With no choices at all, the first sub-package throws 1001, which aborts the whole
        // install stage instead of skipping it.
        if (modifyResultMap == null || modifyResultMap.isEmpty()) {
            throw new KdXkIprmException(ResManager.loadKDString("请选中要安装的子包列表。", "DataPackageInstallerProxy_17", "imsc-cc", new Object[0]), 1001);
        }
        DataPackageModifyResult modifyResult = modifyResultMap.get(info.getFileName());
        // A sub-package is installed only when it has an entry and that entry is marked for
        // install.
        return modifyResult != null && modifyResult.isInstall();
    }

    /**
     * 暴露接口，更新子包安装进度，是否失败，失败原因
     */
    private void sendInstallProgressEvent(String fileName, SubDataInstallResult result, int subStatus) {
        // Progress is reported with the file name minus its extension, as computed by the caller.
        if (listener != null){
            listener.dataPackageInstallProgress(fileName, result, subStatus);
        }
    }

    /**
     * 暴露接口，安装结果数据
     */
    private void sendInstallFinishEvent(String msg, String logPKId, int status, List<String> fileNames) {
        if (listener != null) {
            listener.dataPackageInstallFinish(msg, logPKId, status, fileNames);
        }
    }

    /**
     * 暴露接口，流程失败
     */
    private void sendInstallFailEvent(int code, String errMsg) {
        // Failures go to both listeners when both are set, because check-time errors matter to the
        // install and the preview flows alike.
        if (listener != null) {
            listener.dataPackageInstallFail(code, errMsg);
        }
        if (previewListener != null) {
            previewListener.dataPackageInstallFail(code, errMsg);
        }
    }

    /**
     * 暴露接口，安装包解析成功，预执行成功
     */
    private void sendDataPackageInfoEvent(int totalPackageCount, int subPackageCount) {
        if (listener != null) {
            listener.dataPackageInstallInfoCallback(totalPackageCount, subPackageCount);
        }
    }

    /**
     * 暴露接口，校验数据包，是否需要替换等操作
     */
    private void sendDataPackageModifyEvent(Map<String, DataPackageModifyConfig> modifyConfigMap) {
        // Adds a readable "display_name" to each replacement rule, using the form's metadata names
        // looked up by rule key and falling back to the key itself when no name is found.
        Set<Map.Entry<String, DataPackageModifyConfig>> entrySet = modifyConfigMap.entrySet();
        for (Map.Entry<String, DataPackageModifyConfig> pair : entrySet) {
            DataPackageModifyConfig pairValue = pair.getValue();
            Map<String, JSONObject> regMap = pairValue.getReplaceRegMap();
            if (regMap != null && !regMap.isEmpty()) {
                Map<String, String> metaDisplayName = PermissionHelper.getMetaDisplayName(pairValue.getFormId(), regMap.keySet());
                if (metaDisplayName != null && !metaDisplayName.isEmpty()) {
                    Set<Map.Entry<String, JSONObject>> modifyKeySet = regMap.entrySet();
                    for (Map.Entry<String, JSONObject> modifyPair : modifyKeySet) {
                        String key = modifyPair.getKey();
                        String displayName = metaDisplayName.get(key);
                        if (StringUtils.isEmpty(displayName)) {
                            displayName = key;
                        }
                        // Writes into the JSON objects held by the rule map, so the listener sees
                        // the display name alongside each rule.
                        modifyPair.getValue().put("display_name", displayName);
                    }
                }
            }
        }
        if (listener != null) {
            // The install listener's answer becomes modifyResultMap, which isSubDataPackageInstall
            // later uses to decide what to install.
            modifyResultMap = listener.checkDataPackageReplaceCallBack(modifyConfigMap);
        }
        if (previewListener != null) {
            previewListener.checkDataPackageReplaceCallBack(modifyConfigMap);
        }
    }

    /**
     * Clears all cached state so a later init downloads again, then deletes the folder above the
     * unzipped root. Deletion errors are only logged, so cleanup never hides the outcome already
     * reported.
     */
    private void release(){
        logger.info("资源释放,删除下载及解压的资源");
        try {
            subDataInstallMap = null;
            configObj = null;
            subDataConfigList = null;
            modifyResultMap = null;
            if (dataPackageRootFile != null) {
                logger.info("release Directory {}", dataPackageRootFile.getParentFile().getAbsolutePath());
                // Deletes the parent, not the root itself, so the downloaded zip in the same
                // folder is removed along with the unzipped files.
                FileUtils.deleteDirectory(dataPackageRootFile.getParentFile());
            }
            dataPackageRootFile = null;
        } catch (IOException e) {
            logger.error("资源释放异常", e);
        }
    }
}
