/*
 * Validates and installs a sub-data package of workflow process definitions.
 * checkSubDataPackageFile accepts the package only when its name is a zip and the directory named
 * after it, without the extension, holds at least one file and nothing that does not end in
 * ".process". installPacket streams the zip entries and passes each entry's text to
 * checkAndDeployModel, which deserializes it into a DeployModel, checks it and deploys it through
 * the workflow RepositoryService. One procFileMap per install call is shared by every entry so
 * that a process key repeated inside the package is rejected; the per-entry outcomes become the
 * total, failed and success figures of the result.
 */
package kd.imsc.cc.business.install.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.imsc.cc.business.install.AbstractSubPackageHandler;
import kd.imsc.cc.business.utils.IprmFileUtils;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.SubDataCheckResult;
import kd.imsc.cc.common.entity.SubDataConfigureInfo;
import kd.imsc.cc.common.entity.SubDataInstallInfo;
import kd.imsc.cc.common.entity.SubDataInstallResult;

public class WFModelImpl extends AbstractSubPackageHandler {

    private static final Log logger = LogFactory.getLog(WFModelImpl.class);
    /**
     * Instance-level serializer reused for every entry; checkAndDeployModel sets its
     * ignore-primary-key option before each deserialization.
     */
    private DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
    private static final String WFMODEL_NUMBER = "key";
    private static final String PROCESS = ".process";

    public WFModelImpl() {
    }

    @Override
    public SubDataCheckResult checkSubDataPackageFile(SubDataConfigureInfo configInfo) {
        SubDataCheckResult checkResult = super.checkSubDataPackageFile(configInfo);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        logger.info("开始凭证模板数据包 {} 特定检查!", configInfo.getFileName());
        // Only the file name is tested here; the entries themselves are checked through the
        // unpacked directory below.
        if (!IprmFileUtils.isFileZipFormatWithFileName(configInfo.getFileName())) {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许zip格式。",
                    "WFModelImpl_0", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
        // Example: directory "/d" and file "wf.zip" give the directory "/d/wf".
        File dataPackageDirectory = new File(configInfo.getFileDirectory() + File.separator +
                IprmFileUtils.getFileNameWithOutExtension(configInfo.getFileName()));
        File[] dataFiles = dataPackageDirectory.listFiles();
        // listFiles returns null when the path is missing or is not a directory; both that case
        // and an empty directory fail with the same "process format" message.
        if (dataFiles != null && dataFiles.length != 0) {
            for (int i = 0; i < dataFiles.length; ++i) {
                File dataFile = dataFiles[i];
                // A single file whose name does not end in ".process" fails the whole package;
                // "a.process.bak" is rejected, while "a.process" passes.
                if (!dataFile.getName().endsWith(PROCESS)) {
                    checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许process格式。",
                            "WFModelImpl_1", "imsc-cc"), configInfo.getFileName()));
                    return checkResult;
                }
            }
            checkResult.setSuccess(true);
            return checkResult;
        } else {
            checkResult.setFail(String.format(ResManager.loadKDString("子数据包“%1$s”文件格式异常，只允许process格式。",
                    "WFModelImpl_1", "imsc-cc"), configInfo.getFileName()));
            return checkResult;
        }
    }

    @Override
    public SubDataInstallResult installPacket(SubDataConfigureInfo configInfo, SubDataInstallInfo info) {
        SubDataInstallResult result = new SubDataInstallResult(configInfo.getFileName());
        // Maps each process key to a description of the first file that declared it, and lives for
        // this one install call only.
        Map<String, String> procFileMap = new HashMap<>(8);
        int successCount = 0;
        int total = 0;
        String path = configInfo.getFileDirectory() + File.separator + configInfo.getFileName();
        try (InputStream inputStream = new FileInputStream(path);
             ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(inputStream), Charset.forName("GBK"));) {
            ZipEntry zipEntry = null;
            while((zipEntry = zipIn.getNextEntry()) != null) {
            	// Counted before the content is read, so an entry that later fails or throws still
            	// counts towards total.
            	total++;
                String fileName = zipEntry.getName();
                String content = WFModelHelper.getZipFileContent(zipIn);
                // A returned message marks only this entry as failed; the loop goes on with the
                // remaining entries.
                String errMsg = checkAndDeployModel(configInfo.getFileName(), procFileMap, fileName, content);
                if (!StringUtils.isEmpty(errMsg)) {
					result.append(errMsg);
					continue;
                }
                successCount++;
            }
        } catch (IOException e) {
        	result.setSuccess(false);
        	result.setTotal(total);
        	result.setFailed(total - successCount);
        	result.append(e.getMessage());
        	return result;
        } catch (Exception e) {
        	result.setSuccess(false);
        	result.setTotal(total);
        	result.setFailed(total - successCount);
        	result.append(e.getMessage());
        	return result;
		}
        // An empty zip gives total 0 and successCount 0, so it is reported as a success with
        // nothing installed.
        if (successCount == total) {
        	result.setSuccess(true);
        	result.setTotal(total);
        	result.setFailed(0);
        	return result;
        }
        result.setTotal(total);
        result.setFailed(total - successCount);
        result.setSuccess(false);
        return result;
    }

    /**
     * Nothing is modified for this package type.
     */
    @Override
    public void subPackageDataModify(SubDataConfigureInfo configInfo, DataPackageModifyResult result) {
    }
    
    @Override
    public boolean isZipFileNeedUnzip() {
    	return true;
    }

    /**
     * Returns null when the entry was deployed, otherwise a localized message; the checks run in
     * order: empty content, parse result, duplicate key in the package, bill form existence, key
     * bound to another bill, and process type consistency.
     */
    private String checkAndDeployModel(String zipFileName, Map<String, String> procFileMap, String fileName, String content) {
        if (StringUtils.isEmpty(content)) {
            String msgTpl = ResManager.loadKDString("%1$s中的%2$s 文件内容为空。", "WFModelImpl_2", "imsc-cc");
            return String.format(msgTpl, zipFileName, fileName);
        } else {
            serializer.setColloctionIgnorePKValue(true);
            Object dModel = WFModelHelper.dModel(serializer, content);
            if (dModel != null && dModel instanceof DeployModel) {
                DeployModel deployModel = (DeployModel)dModel;
                List<DynamicObject> models = deployModel.getModels();
                if (models != null && !models.isEmpty()) {
                    // Only the first model in the file is examined and used for the key and bill.
                    DynamicObject model = models.get(0);
                    String wfModelNumber = model.getString("key");
                    String entraBill = model.getString("entrabill");
                    String procFile = procFileMap.get(wfModelNumber);
                    if (procFile != null) {
                        return String.format(ResManager.loadKDString("%1$s 与 %2$s中的%3$s文件中的流程重复。",
                                "WFModelImpl_4", "imsc-cc"), procFile, zipFileName, fileName);
                    } else {
                        // The key is recorded before the form and conflict checks, so a later
                        // entry with the same key is reported as a duplicate even when this entry
                        // fails those checks.
                        procFileMap.put(wfModelNumber, String.format(ResManager.loadKDString("%1$s中的%2$s文件",
                                "WFModelImpl_5", "imsc-cc"), zipFileName, fileName));
                        // The bill named by the model's entrabill must exist as a form in
                        // bos_formmeta.
                        if (!QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("number", "=", entraBill)})) {
                            return String.format(ResManager.loadKDString("单据“%s”不存在，导入失败。",
                                    "WFModelImpl_6", "imsc-cc"), entraBill);
                        } else {
                            // Rejects the entry when a deployed process already uses this key for
                            // a different bill.
                            QFilter[] filters = new QFilter[]{new QFilter("key", "=", wfModelNumber),
                                    new QFilter("entrabill", "!=", entraBill)};
                            if (QueryServiceHelper.exists("wf_model", filters)) {
                                return String.format(ResManager.loadKDString("已存在流程编码为 %s 的其他单据流程，单据不一致，不能导入。",
                                        "WFModelImpl_7", "imsc-cc"), wfModelNumber);
                            } else {
                                // Failures here are thrown rather than returned, and they end the
                                // whole install through the general catch in installPacket.
                                ImportExportProcessUtil.checkProcessTypeConsistent(wfModelNumber, model.getString("type"), false);
                                QFilter[] qFilters = new QFilter[]{new QFilter("key", "=", wfModelNumber)};
                                // When the key already exists in wf_model, the deployment
                                // overwrites it; otherwise it creates a new one.
                                boolean isCover = QueryServiceHelper.exists("wf_model", qFilters);
                                boolean isCoverSummaryCfg = true;
                                this.getRepositoryService().deployModel(deployModel, isCover, isCoverSummaryCfg);
                                // The business log records the model's primary key and the process
                                // key.
                                WfUtils.addLog("wf_model",
                                        ResManager.loadKDString("导入流程", "WFModelImpl_8", "imsc-cc"),
                                        String.format(ResManager.loadKDString("流程ID：%1$s，编码：%2$s。",
                                                "WFModelImpl_9", "imsc-cc"), model.getPkValue().toString(), wfModelNumber));
                                return null;
                            }
                        }
                    }
                } else {
                    String msgTpl = ResManager.loadKDString("解析文件“%s”出错。请检查此文件是否为有效的 process 文件。",
                            "WFModelImpl_3", "imsc-cc");
                    return String.format(msgTpl, fileName);
                }
            } else {
                String msgTpl = ResManager.loadKDString("解析文件“%s”出错。请检查此文件是否为有效的 process 文件。",
                        "WFModelImpl_3", "imsc-cc");
                return String.format(msgTpl, fileName);
            }
        }
    }

    /**
     * Looks up the workflow service on every call rather than caching it.
     */
    public RepositoryService getRepositoryService() {
        WorkflowService workflowService = (WorkflowService)ServiceFactory.getService(WorkflowService.class);
        return workflowService.getRepositoryService();
    }
}
