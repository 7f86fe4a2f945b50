/*
 * Collects the feedback of one data import for its caller: a progress value, a status string, an
 * error message, and task counts split into success, partial success and failure. It also holds
 * one InstallSubDataResult per sub-package and an InstallFinishResult or InstallFailResult for the
 * overall outcome. The class only stores and returns what callers set, with no derived values.
 */
package kd.imsc.cc.common.entity;

import java.util.List;

/**
 * 描述：数据引入的反馈实体类
 */
public class InstallFeedbackResult {

    /**
     * 进度条
     */
    private int progress;

    /**
     * 当前状态
     */
    private String status;

    /**
     * 异常信息
     */
    private String errMsg;

    /**
     * 分包总任务数量
     */
    private int totalTaskNum;

    /**
     * 正常引入任务数量
     */
    private int successTaskNum;

    /**
     * 部分成功任务数量
     */
    private int partSuccessTaskNum;

    /**
     * 失败任务数量
     */
    private int failTaskNum;

    /**
     * 分包引入结果
     */
    private List<InstallSubDataResult> subInstallResult;

    /**
     * 成功时返回处理结果提示信息
     */
    private InstallFinishResult installFinishResult;

    /**
     * 失败时返回的信息
     */
    private InstallFailResult installFailResult;

    /**
     * Stored as given, with no range such as 0 to 100 enforced here.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Kept apart from subInstallResult, so this value is not checked against the list size or
     * against the sum of the success, partial and fail counts.
     */
    public int getTotalTaskNum() {
        return totalTaskNum;
    }

    public void setTotalTaskNum(int totalTaskNum) {
        this.totalTaskNum = totalTaskNum;
    }

    public int getSuccessTaskNum() {
        return successTaskNum;
    }

    public void setSuccessTaskNum(int successTaskNum) {
        this.successTaskNum = successTaskNum;
    }

    public int getPartSuccessTaskNum() {
        return partSuccessTaskNum;
    }

    public void setPartSuccessTaskNum(int partSuccessTaskNum) {
        this.partSuccessTaskNum = partSuccessTaskNum;
    }

    public int getFailTaskNum() {
        return failTaskNum;
    }

    public void setFailTaskNum(int failTaskNum) {
        this.failTaskNum = failTaskNum;
    }
    /**
     * Returns the field itself, which stays null until a list is set; changes made through the
     * returned list are seen by later readers.
     */
    public List<InstallSubDataResult> getSubInstallResult() {
        return subInstallResult;
    }

    public void setSubInstallResult(List<InstallSubDataResult> subInstallResult) {
        this.subInstallResult = subInstallResult;
    }

    /**
     * Both result objects start null, and setting one does not clear the other, so a caller can
     * find both set or neither.
     */
    public InstallFinishResult getInstallFinishResult() {
        return installFinishResult;
    }

    public void setInstallFinishResult(InstallFinishResult installFinishResult) {
        this.installFinishResult = installFinishResult;
    }

    public InstallFailResult getInstallFailResult() {
        return installFailResult;
    }

    public void setInstallFailResult(InstallFailResult installFailResult) {
        this.installFailResult = installFailResult;
    }
}
