/*
 * Starts content-package install jobs and reports their progress. buildAndCommitJobFormInfo first
 * builds a realtime JobFormInfo for a task class, then opens the modal form cc_installprogress
 * with that info serialized into its custom parameters. A null view means no form is shown. Once a
 * job runs, its task id is used to query or stop the task through ScheduleServiceHelper.
 * getImportResultByTaskId merges the task's progress and status with the InstallFeedbackResult
 * that a finished task stores as JSON in its data.
 */
package kd.imsc.cc.business.helper.installprogress;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.entity.InstallFeedbackResult;

/**
 * 内容包安装进度和结果处理
 */
public class InstallProgressHelper {

    private static final Log logger = LogFactory.getLog(InstallProgressHelper.class);

    /**
     * 根据taskId构建jobForm信息显示参数：JobFormInfo、commitAndShowJobFormInfo
     *
     * @param taskClassName 任务类名
     * @param params        任务参数信息
     * @param closeCallBack 关闭回调
     */
    public static void buildAndCommitJobFormInfo(final IFormView iFormView, final String taskClassName, final Map<String, Object> params,
                                                 final CloseCallBack closeCallBack){
        // The job info reaches the progress form only through the form's custom parameter, so
        // nothing is shown if the view is null.
        JobFormInfo jobFormInfo = createJobInfo(taskClassName, params, closeCallBack);

        dispatchJobFromInfo(jobFormInfo, iFormView);
    }

    /**
     * 创建任务jobFormInfo
     *
     * @param taskClassName 任务类名
     * @param params        任务参数信息
     * @param closeCallBack 关闭回调
     * @return jobFormInfo
     */
    private static JobFormInfo createJobInfo(final String taskClassName, final Map<String, Object> params,
                                             final CloseCallBack closeCallBack) {
        JobInfo jobInfo = new JobInfo();
        // A realtime job in app "cc" that runs as the current user in the current language, under
        // a fresh random UUID id. Params are attached only when non-empty.
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setAppId("cc");
        jobInfo.setlName(new LocaleString("cc_installprogress"));
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setRunByUserId(UserServiceHelper.getCurrentUserId());
        jobInfo.setId(UUID.randomUUID().toString());
        if (params != null && !params.isEmpty()) {
            jobInfo.setParams(params);
        }

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The user may send the job to the background or stop it from the progress form.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        jobFormInfo.setCloseCallBack(closeCallBack);
        return jobFormInfo;
    }

    /**
     * JobFormInfo转发显示
     *
     * @param jobFormInfo jobForm信息
     * @param view        当前表单控制信息
     */
    private static void dispatchJobFromInfo(final JobFormInfo jobFormInfo, final IFormView view) {
        if (view == null) {
            // 当前表单为空
            return;
        }

        // Ties the job form to the calling page's root page and to the calling page itself as
        // parent.
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cc_installprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // Uses an explicit JobFormInfo caption when one is set, and otherwise falls back to the
        // job's localized name from createJobInfo.
        if (StringUtils.isNotEmpty(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (StringUtils.isNotEmpty(jobFormInfo.getJobInfo().getlName().getLocaleValue())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getlName().getLocaleValue());
        }
        // The receiving form must read the job info back from the "install_job_info" key.
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("install_job_info", jobInfoStr);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        view.showForm(showParameter);
    }

    /**
     * 根据任务ID获取任务信息。
     *
     * @param taskId 任务ID
     * @return 任务信息（TaskInfo）
     */
    public static TaskInfo getTaskInfoById(final String taskId) {
        // An empty id returns null without querying the scheduler.
        if (StringUtils.isEmpty(taskId)) {
            return null;
        }
        return ScheduleServiceHelper.queryTask(taskId);
    }

    /**
     * 通过任务ID停止任务。
     *
     * @param taskId 任务ID
     */
    public static void stopTaskById(final String taskId) {
        if (StringUtils.isEmpty(taskId)) {
            return;
        }
        ScheduleServiceHelper.stopTask(taskId);
    }

    /**
     * 根据任务ID获取导入进度和结果
     *
     * @param taskId 任务ID
     * @return InstallFeedback 实体
     */
    public static InstallFeedbackResult getImportResultByTaskId(final String taskId) {
        logger.info("加载内容包|获取任务ID|{}", taskId);
        // An empty taskId also ends here as null, because getTaskInfoById skips the query.
        TaskInfo taskInfo = getTaskInfoById(taskId);
        logger.info("加载内容包|获取任务信息|{}", JSONObject.toJSONString(taskInfo));
        if (taskInfo == null) {
            return null;
        }
        InstallFeedbackResult result = new InstallFeedbackResult();
        result.setProgress(taskInfo.getProgress());
        result.setStatus(taskInfo.getStatus());
        String infoData = taskInfo.getData();
        // Only finished tasks (FAILED or COMPLETED) have their data parsed. Tasks still running
        // return only progress and status.
        if ("FAILED".equals(result.getStatus())
                || "COMPLETED".equals(result.getStatus())) {

            // A finished task with no data is reported as FAILED, even if the scheduler says
            // COMPLETED.
            if (StringUtils.isEmpty(infoData)) {
                result.setStatus("FAILED");
                result.setErrMsg(ResManager.loadKDString(
                        "任务执行异常，请提交评价反馈或稍后再试。", "InstallProgressHelper_0",
                        "imsc-cc"));
                return result;
            }
            try {
                JSONObject dataObj = JSON.parseObject(infoData);

                // The task data must be a JSON object whose "installFeedbackResult" entry holds
                // the serialized result. This replaces the object built above.
                result = JSON.parseObject(
                        dataObj.getString("installFeedbackResult"),
                        InstallFeedbackResult.class);
                // 进度和状态以任务信息为准
                result.setProgress(taskInfo.getProgress());
                result.setStatus(taskInfo.getStatus());
                // Any error message forces FAILED. For example, a COMPLETED task whose stored
                // result carries an errMsg is reported as FAILED.
                if (StringUtils.isNotEmpty(result.getErrMsg())) {
                    result.setStatus("FAILED");
                }
            } catch (Exception e) {
                // A parse failure is reported as FAILED with a parse-error message instead of
                // being thrown to the caller.
                logger.error("加载内容包|获取执行任务数据异常|{}", infoData);
                result.setStatus("FAILED");
                result.setErrMsg(
                        ResManager.loadKDString("解析任务执行返回结果异常。", "InstallProgressHelper_1",
                                "imsc-cc"));
                return result;
            }
        }

        return result;
    }
}
