/*
 * Runs a content package install as a scheduled task and reports its outcome back to the
 * scheduler. execute parses the job parameters into an input model and a map of replacement
 * results. It then passes itself as listener, with the task id, to DataPackageInstallerProxy and
 * runs the install stage. The proxy's callbacks update shared state: progress callbacks add
 * sub-package results, count them by status and report a percentage, while the finish and fail
 * callbacks store their results. When the stage returns, the whole feedback result is serialized
 * to JSON and handed to feedbackCustomdata. installFeedbackResult and modifyResultMap are set in
 * execute, so the callbacks depend on execute having already run.
 */
package kd.imsc.cc.business.helper.installprogress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.common.constants.iprm.constant.FormIdConstant.InstallLogConstant.InstallStatusConstant;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.InstallFailResult;
import kd.imsc.cc.common.entity.InstallFeedbackResult;
import kd.imsc.cc.common.entity.InstallFinishResult;
import kd.imsc.cc.common.entity.InstallSubDataResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;

/**
 * @Description 安装内容包进度服务-定时任务的实现
 */
public class InstallProgressServiceTaskImpl extends AbstractTask implements IDataPackageInstallListener {

    private final static Log logger = LogFactory.getLog(InstallProgressServiceTaskImpl.class);
    /**
     * 安装内容阶段结果
     */
    private Map<String, DataPackageModifyResult> modifyResultMap;
    /**
     * 内容包安装反馈结果
     */
    private InstallFeedbackResult installFeedbackResult;

    /**
     * Grows by one entry per progress callback; the same list is set on installFeedbackResult each
     * time, so the feedback always carries every result collected so far.
     */
    private final List<InstallSubDataResult> subInstallResult= new ArrayList<>(8);

    @Override
    public MessageHandler getMessageHandle(){
        return super.getMessageHandle();
    }

    /**
     * 内容包安装入口方法
     *
     * @param requestContext 上下文
     * @param params         定时任务参数
     * @throws KDException 异常信息
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        installFeedbackResult = new InstallFeedbackResult();
        // 加载内容包定时任务参数
        DataPackageInputModel model;
        try {
            model = getModel(params);
            modifyResultMap = getReplaceData(params);
            // The number of replaceData entries becomes the denominator for progress, so each
            // progress callback counts as one of these tasks.
            installFeedbackResult.setTotalTaskNum(modifyResultMap.size());
        } catch (Exception e) {
            // Any parse failure of either parameter lands here; the task then reports only the
            // error message and skips the install entirely.
            logger.error("加载内容包|解析任务参数异常|{}", JSON.toJSONString(params), e);
            installFeedbackResult.setErrMsg(ResManager.loadKDString("解析任务参数异常", "InstallProgressServiceTaskImpl_0", "imsc-iprm-business", new Object[0]));
            // 返回并终止内容包安装
            Map<String, Object> installMap = new HashMap<>(1);
            installMap.put("installFeedbackResult", JSON.toJSONString(installFeedbackResult));
            this.feedbackCustomdata(installMap);
            return;
        }
        // taskId comes from AbstractTask and lets the proxy tie its work to this scheduled task
        // run.
        DataPackageInstallerProxy installerProxy = new DataPackageInstallerProxy(model, this, super.taskId);
        // 调用内容包安装代理类安装内容包
        installerProxy.invokeDataPackageInstallStage();
        // Runs after the proxy returns, so by now the finish or fail callback has filled in the
        // result that gets serialized here.
        Map<String, Object> installMap = new HashMap<>(1);
        installMap.put("installFeedbackResult", JSON.toJSONString(installFeedbackResult));
        this.feedbackCustomdata(installMap);
    }

    public DataPackageInputModel getModel(Map<String, Object> params) {
        // job_param_model must be a JSON string; the listed keys are cast directly to String, and
        // objInfoMap to a string map, when building the model.
        Map<String, Object> modelMap = JSON.parseObject((String) params.get("job_param_model"), Map.class);
        Map<String, String> objInfoMap = (Map<String,String>) modelMap.get("objInfoMap");
        DataPackageInputModel model = new DataPackageInputModel.Builder()
                .id((String) modelMap.get("id"))
                .name((String) modelMap.get("name"))
                .ver((String) modelMap.get("ver"))
                .type((String) modelMap.get("type"))
                .resourceFileUrl((String) modelMap.get("resourceFileUrl"))
                .objInfoMap(objInfoMap)
                .builder();
        return model;
    }


    public Map<String, DataPackageModifyResult> getReplaceData(Map<String, Object> params) {
        Map<String, DataPackageModifyResult> result = new HashMap<>(8);
        // job_param_replaceData is a JSON object string; each value is re-serialized and parsed
        // again into DataPackageModifyResult to get a typed object.
        Map<String, Object> replaceData = JSON.parseObject((String) params.get("job_param_replaceData"),Map.class);
        Set<Map.Entry<String, Object>> entries = replaceData.entrySet();
        for(Map.Entry<String, Object> entry :entries) {
            // 获取接口传参
            DataPackageModifyResult dataPackageModifyResult = JSON.parseObject(JSON.toJSONString(entry.getValue()),DataPackageModifyResult.class);
            Map<String, Object> mapResult = new HashMap<>();
            // 获取替换字段信息
            Map<String, Object> replaceRegMap = dataPackageModifyResult.getReplaceRegMap();
            if(null != replaceRegMap){
                Set<Map.Entry<String, Object>> replaceRegEntries = replaceRegMap.entrySet();
                for(Map.Entry<String, Object> replaceRegEntry:replaceRegEntries){
                    // Each replaceRegMap value is expected to be a JSON object with pkId,
                    // entityName and fields.
                    JSONObject replaceRegObj =(JSONObject) replaceRegEntry.getValue();
                    Map<String, Object> modifyObj = new HashMap<>();
                    Object pkId = replaceRegObj.get("pkId");
                    String entityName = replaceRegObj.getString("entityName");
                    // Entries without a pkId or an entity name are dropped from the rebuilt map
                    // rather than kept as they were.
                    if (null!=pkId && StringUtils.isNotEmpty(entityName)) {
                        //读取数据
                        DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(pkId, entityName);
                        // If no record is found, the entry is also dropped, so the new map only
                        // holds entries whose current record was loaded.
                        if (valueObj != null) {
                            modifyObj.put("new_data",valueObj);
                            modifyObj.put("fields",replaceRegObj.getJSONArray("fields"));
                            mapResult.put(replaceRegEntry.getKey(),modifyObj);
                        }
                    }
                }
                // The loaded data replaces the original replaceRegMap. Each surviving key now maps
                // to {"new_data": record, "fields": array}, and a null replaceRegMap stays null.
                dataPackageModifyResult.setReplaceRegMap(mapResult);
            }
            result.put(entry.getKey(),dataPackageModifyResult);
        }
        return result;
    }

    /**
     * 计算内容包安装进度
     *
     * @param total   总任务数
     * @param execute 已完成的任务数
     * @return 安装任务进度信息
     */
    public int calcProgress(int total, int execute) {
        // Integer division truncates: with total 3 and execute 2 it gives 200 / 3 = 66.
        return execute * 100 / total;
    }


    /** 以下是实现自接口 {@link IDataPackageInstallListener} 的回调方法 **/

    @Override
    public void dataPackageInstallInfoCallback(int totalPackageCount, int subPackageCount) {
        // ignore
    }

    @Override
    public void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int subStatus) {
        InstallSubDataResult subDataResult = new InstallSubDataResult();
        subDataResult.setFileName(fileName);
        subDataResult.setResult(installResult);
        subDataResult.setSubStatus(subStatus);
        subInstallResult.add(subDataResult);
        installFeedbackResult.setSubInstallResult(subInstallResult);
        // 计算子任务安装完成个数|成功个数|部分成功|失败个数
        setInstallFeedbackResultInfo(subStatus);
        // Only SUCCESS, PART_SUCCESS and FAIL statuses raise a counter, so a callback with any
        // other status adds a sub-result without moving progress.
        int execute = installFeedbackResult.getSuccessTaskNum() + installFeedbackResult.getPartSuccessTaskNum() + installFeedbackResult.getFailTaskNum();
        // 内容包任务安装进度
        this.feedbackProgress(calcProgress(installFeedbackResult.getTotalTaskNum(), execute));
    }

    @Override
    public void dataPackageInstallFinish(String installMsg, String logPkId, int status, List<String> fileNameList) {
        InstallFinishResult installFinishResult = new InstallFinishResult();
        installFinishResult.setMsg(installMsg);
        installFinishResult.setLogPKId(logPkId);
        installFinishResult.setStatus(status);
        installFinishResult.setFileNames(fileNameList);
        installFeedbackResult.setInstallFinishResult(installFinishResult);
    }

    @Override
    public void dataPackageInstallFail(int code, String errMsg) {
        InstallFailResult installFailResult = new InstallFailResult();
        installFailResult.setCode(code);
        installFailResult.setErrMsg(errMsg);
        installFeedbackResult.setInstallFailResult(installFailResult);
    }

    /**
     * 预览修订校验内容
     *
     * @param beforeDataPackageMap 表单规则以及配置信息
     * @return 修订结构
     */
    @Override
    public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
        // Ignores the preview map passed in and returns the replacement data already parsed from
        // the job parameters.
        return this.modifyResultMap;
    }

    @Override
    public Map<String, DataPackageModifyResult> getDataPackageReplaceAsync() {
        return this.modifyResultMap;
    }

    /** 私有工具 - Start **/

    /**
     * 计算内容包安装结果信息 - 安装成功|部分成功|安装失败
     *
     * @param subStatus 内容包子任务安装状态
     */
    private void setInstallFeedbackResultInfo(int subStatus) {
        // 成功
        if (subStatus == InstallStatusConstant.SUCCESS) {
            installFeedbackResult.setSuccessTaskNum(installFeedbackResult.getSuccessTaskNum()+1);
        }
        // 部分成功
        else if (subStatus == InstallStatusConstant.PART_SUCCESS) {
            installFeedbackResult.setPartSuccessTaskNum(installFeedbackResult.getPartSuccessTaskNum()+1);
        }
        // 失败个数
        else if (subStatus == InstallStatusConstant.FAIL) {
            installFeedbackResult.setFailTaskNum(installFeedbackResult.getFailTaskNum()+1);
        }
    }
    /** 私有工具 - End **/
}
