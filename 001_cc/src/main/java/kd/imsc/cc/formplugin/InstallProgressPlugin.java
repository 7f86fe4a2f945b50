/*
 * Drives a progress dialog for a content-package loading job. The first progress tick dispatches a
 * scheduled job built from the install_job_info custom parameter, and later ticks poll
 * InstallProgressHelper for that job's result to refresh the percentage, title, counts and result
 * panels. Shared state lives in the page cache as a start flag, a finish flag, the task id and the
 * serialized final result. The dialog closes only through closeForm; any other close is cancelled
 * and sent to clickStop, which either closes a finished dialog or asks whether to stop the job.
 * When it closes, the cached final result goes back to the parent page.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.imsc.cc.business.helper.installprogress.InstallProgressHelper;
import kd.imsc.cc.common.entity.InstallFeedbackResult;

public class InstallProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log logger = LogFactory.getLog(InstallProgressPlugin.class);

    private static final String TITLE = "title";
    private static final String PROGRESSBAR = "progressbar";
    private static final String TOTAL_COUNT = "totalcount";
    private static final String SUCCESS_COUNT = "successcount";
    private static final String PART_SUCCESS_COUNT = "partsuccesscount";
    private static final String WAIT_COUNT = "waitcount";
    private static final String SUCCESS_FLEX = "successflexpanelap";
    private static final String NO_SUCCESS_FLEX = "nosuccessflexpanelap";
    private static final String REASON_FLEX = "reasonflexpanelap";
    private static final String LOG_FLEX = "logflexpanelap";
    private static final String PROGRESS_LAB = "progress";

    private static final String BTN_STOP = "btnstop";
    private static final String BTN_CLOSE = "btnclose";

    private static final String IS_START_KEY = "is_start";
    private static final String IS_FINISH_KEY = "is_finish";
    private static final String CACHE_KEY_TASK_ID = "cache_key_task_id";
    private static final String CALL_BACK_CONTINUE_STOP = "continue_stop";
    private static final String OPERATION_OPRNEXCEPTIONHELP = "openexceptionhelp";

    /**
     * 是否可以关闭界面
     */
    private boolean canClose = false;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = getView().getControl(PROGRESSBAR);
        // Registering this plugin as the bar's listener is what routes each tick to onProgress.
        bar.addProgressListener(this);
        addClickListeners(BTN_STOP, BTN_CLOSE);
    }

    @Override
    public void onProgress(ProgressEvent e) {
        String taskId = getInstallTaskId();
        boolean start = isStart();
        // The start flag is stored before dispatching, so no later tick can dispatch a second job,
        // even if dispatchTask throws before it stores a task id.
        getPageCache().put(IS_START_KEY, String.valueOf(true));
        // The first tick only dispatches and returns, and the tick after that has a task id and
        // starts polling. If a dispatch failed, later ticks have neither an id nor permission to
        // dispatch, so they do nothing.
        if (!start && StringUtils.isEmpty(taskId)) {
            dispatchTask();
            return;
        }
        if (!StringUtils.isEmpty(taskId)) {
            updateTaskProgress(e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The close button and all result panels stay hidden until updateTaskProgress sees a final
        // status.
        getView().setVisible(Boolean.FALSE, BTN_CLOSE, SUCCESS_FLEX, NO_SUCCESS_FLEX, REASON_FLEX, LOG_FLEX);
        ProgressBar bar = getView().getControl(PROGRESSBAR);
        // Starting the bar begins the ticks that call onProgress, which in turn dispatches the
        // job.
        bar.start();
    }

    @Override
    public void click(EventObject e) {
        Control source = (Control)e.getSource();
        if (StringUtils.equals(source.getKey(), BTN_STOP)) {
            clickStop();
        } else if (StringUtils.equals(source.getKey(), BTN_CLOSE)) {
            closeForm();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only Yes, the button relabelled to terminate, stops the job; Cancel, labelled to
        // continue, leaves it running.
        if (evt.getCallBackId().equals(CALL_BACK_CONTINUE_STOP) && MessageBoxResult.Yes == evt.getResult()) {
            doStop();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Example: with canClose false but the job finished, clickStop calls closeForm, which sets
        // canClose and closes again, and that second attempt passes. With the job unfinished, the
        // close is cancelled and the user is asked whether to stop.
        if (!canClose || !isFinished()) {
            e.setCancel(true);
            clickStop();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Opens a help page in response to the exception-help operation; other operations pass
        // through unchanged.
        if (OPERATION_OPRNEXCEPTIONHELP.equals(args.getOperateKey())){
            this.getView().openUrl("https://docs.example/article/exception-help");
        }
    }

    /**
     * 点击停止按钮
     */
    private void clickStop() {
        // 如果加载任务已经完成，直接关闭界面
        if (isFinished()){
            closeForm();
            return;
        }
        // 提示是否终止执行
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALL_BACK_CONTINUE_STOP, this);
        // Maps MessageBoxResult values to custom captions for the two buttons of the OKCancel box.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "InstallProgressPlugin_0", "imsc-cc-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "InstallProgressPlugin_1", "imsc-cc-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "InstallProgressPlugin_2", "imsc-cc-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * 停止任务
     */
    private void doStop() {
        logger.info("加载内容包|终止加载任务");
        String taskId = getInstallTaskId();
        // Stopping does not close the dialog; it stays open until a later poll reports FAILED or
        // COMPLETED and sets the finish flag.
        InstallProgressHelper.stopTaskById(taskId);
    }

    /**
     * 关闭界面处理
     */
    private void closeForm() {
        canClose = true;
        // 返回结果
        returnResult();
        getView().close();
    }

    /**
     * 返回结果
     */
    private void returnResult() {
        String feedBackCache = getFeedBackCache();
        // The cached result is written only when the job reaches a final status, so closing
        // earlier returns whatever is under that key at the time.
        getView().returnDataToParent(feedBackCache);
    }

    /**
     * 异步调用定时任务
     */
    private void dispatchTask() {
        JobFormInfo jobFormInfo = getJobFormInfo();
        // A job without an app id takes the service app id of this form's show parameter before
        // dispatch.
        if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
            jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
        }
        // The id returned by the dispatch is what getInstallTaskId reads, and it marks the start
        // of polling.
        getPageCache().put(CACHE_KEY_TASK_ID, ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo()));
    }

    /**
     * 进度是否已开始
     */
    private boolean isStart() {
        String start = getPageCache().get(IS_START_KEY);
        // Only a stored value that parses as true counts; a missing or blank entry means not
        // started.
        return !StringUtils.isBlank(start) && Boolean.parseBoolean(start);
    }

    /**
     * 判断加载任务是否结束
     */
    private boolean isFinished() {
        String finished = getPageCache().get(IS_FINISH_KEY);
        return !StringUtils.isBlank(finished) && Boolean.parseBoolean(finished);
    }

    /**
     * 获取安装任务ID
     */
    private String getInstallTaskId() {
        return getPageCache().get(CACHE_KEY_TASK_ID);
    }

    /**
     * 获取定时任务对象
     */
    private JobFormInfo getJobFormInfo() {
        String jobStr = (String) getView().getFormShowParameter().getCustomParam("install_job_info");
        // Without job information the dialog is closed and an error is raised, so dispatchTask
        // never sees a null job.
        if (StringUtils.isEmpty(jobStr)) {
            getView().close();
            throw new KDException(new ErrorCode("100021", ResManager.loadKDString("无执行任务信息", "InstallProgressPlugin_3", "imsc-cc-formplugin", new Object[0])), new Object[0]);
        }
        return SerializationUtils.fromJsonString(jobStr, JobFormInfo.class);
    }

    /**
     * 设置标题
     */
    private void setTitleInfo(final String desc) {
        Label lblDesc = getControl(TITLE);
        lblDesc.setText(desc);
        this.getView().updateView(TITLE);
    }

    /**
     * 设置进度
     */
    private void setProgressValue(int progress) {
        ((Label)getView().getControl(PROGRESS_LAB)).setText(String.format("%d", progress) + "%");
    }

    /**
     * 更新任务进度信息
     */
    private void updateTaskProgress(ProgressEvent e) {
        String taskId = getInstallTaskId();
        InstallFeedbackResult result = InstallProgressHelper.getImportResultByTaskId(taskId);
        // A poll with no result yet leaves the bar and labels unchanged until the next tick.
        if (null == result) {
            return;
        }
        // 任务正常执行不设置完成标志，只更新进度信息
        if (StringUtils.equalsIgnoreCase("BEGIN", result.getStatus())) {
            // While the status is BEGIN, progress is capped at 99, so a reported 100 shows 99% and
            // the bar never looks complete before a final status arrives.
            setProgressValue(result.getProgress() >= 100 ? 99 : result.getProgress());
            e.setProgress(result.getProgress() >= 100 ? 99 : result.getProgress());
        } else if (StringUtils.equalsIgnoreCase("FAILED", result.getStatus())
            || StringUtils.equalsIgnoreCase("COMPLETED", result.getStatus())) {
            // The finish flag lets clickStop close directly and lets beforeClosed allow the close.
            getPageCache().put(IS_FINISH_KEY, String.valueOf(true));
            setProgressValue(100);
            e.setProgress(100);
            setTitleInfo(ResManager.loadKDString("加载完成", "InstallProgressPlugin_4", "imsc-cc-formplugin", new Object[0]));
            // 缓存最终任务执行结果，供关闭界面时候做为返回值使用
            setFeedBackCache(result);
            // 设置统计信息
            setLabelValue(TOTAL_COUNT, String.format(ResManager.loadKDString("共加载%d个业务对象：", "InstallProgressPlugin_5", "imsc-cc-formplugin", new Object[0]), result.getTotalTaskNum()));
            setLabelValue(SUCCESS_COUNT, result.getSuccessTaskNum());
            setLabelValue(PART_SUCCESS_COUNT, result.getPartSuccessTaskNum());
            setLabelValue("failcount", result.getFailTaskNum());
            // The count still waiting is the total minus the three other counts; for example, a
            // total of 10 with 6 succeeded, 1 partly succeeded and 2 failed shows 1 waiting.
            int waitTaskNum = result.getTotalTaskNum() - result.getSuccessTaskNum() - result.getPartSuccessTaskNum() - result.getFailTaskNum();
            setLabelValue(WAIT_COUNT, waitTaskNum);
            // 成功界面展示
            if (result.getTotalTaskNum() == result.getSuccessTaskNum()) {
                getView().setVisible(Boolean.TRUE, BTN_CLOSE, SUCCESS_FLEX);
            } else {
                getView().setVisible(Boolean.TRUE, BTN_CLOSE, SUCCESS_FLEX, NO_SUCCESS_FLEX, REASON_FLEX, LOG_FLEX);
            }
            // 加载结束，停止任务按钮隐藏。
            getView().setVisible(Boolean.FALSE, BTN_STOP);
            if (!StringUtils.isBlank(result.getErrMsg())) {
                getView().showErrorNotification(result.getErrMsg());
            }
        }
    }

    /**
     * 给Label设置对应的值
     */
    private void setLabelValue(String key, Object value) {
        Label label = getView().getControl(key);
        label.setText(String.valueOf(value));
    }

    /**
     * 缓存处理结果
     */
    private void setFeedBackCache(InstallFeedbackResult feedbackResult) {
        // A null result leaves any earlier cached value in place.
        if (null == feedbackResult) {
            return;
        }
        getPageCache().put("installFeedbackResult", JSON.toJSONString(feedbackResult));
    }

    /**
     * 获取缓存任务结果信息
     */
    private String getFeedBackCache() {
        return getPageCache().get("installFeedbackResult");
    }

}
