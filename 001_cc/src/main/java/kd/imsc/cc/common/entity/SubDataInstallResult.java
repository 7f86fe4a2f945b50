/*
 * Accumulates the outcome of importing one sub-package file: total and failed row counts, success
 * and error flags, a message buffer, timing values and the form id. Callers record problems
 * through setError(String), which marks the result failed and errored and appends text, or through
 * append, which only adds text. getReport and getSimpleReport turn this state into a localized
 * summary. The first includes the collected messages, and the second points to the log instead.
 */
package kd.imsc.cc.common.entity;

import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：分包文件的引入结果类
 */
public class SubDataInstallResult {

    /**
     * 分包数据文件总行数
     */
    private int total;

    /**
     * 分包数据文件总失败行数
     */
    private int failed;

    /**
     * 是否成功
     */
    private boolean success = true;

    /**
     * 是否异常
     */
    private boolean isError = false;

    /**
     * 异常信息
     */
    private StringBuilder msg = new StringBuilder();

    /**
     * 分包文件名称
     */
    private String fileName;

    /**
     * 用户耗时
     */
    private String userTime;

    /**
     * 开始时间
     */
    private long startTime;

    /**
     * 结束时间
     */
    private long endTime;

    /**
     * 文件表单标识
     */
    private String formId;

    public SubDataInstallResult() {
    }

    public SubDataInstallResult(String fileName) {
        this.fileName = fileName;
    }

    public String getReport() {
        // Branches are tested in a fixed order: success wins even when failed is non-zero, then
        // the error flag, then all rows failed, and otherwise partial success. With success false,
        // isError false, total 10 and failed 3, the partial text shows success 7 and failed 3.
        // With total 10 and failed 10, or total 0 and failed 0, it gives the failure text. The
        // success figure is always total minus failed.
        String report;
        if (isSuccess()) {
            // “%1$s”引入成功。总数：%2$d，成功：%3$d。
            report = String.format(ResManager.loadKDString("“%1$s”引入成功。总数：%2$d，成功：%3$d。", "SubDataInstallResult_0", "imsc-cc", new Object[0]), fileName, total, total - failed);
        } else if (isError()) {
            // “%1$s”引入异常。错误信息：%n%2$s
            report = String.format(ResManager.loadKDString("“%1$s”引入异常。错误信息：%n%2$s", "SubDataInstallResult_1", "imsc-cc", new Object[0]), fileName, msg.toString());
        } else if (total == failed) {
            // “%1$s”引入失败。 总数：%2$d，失败：%3$d，错误信息：%n%4$s
            report = String.format(ResManager.loadKDString("“%1$s”引入失败。 总数：%2$d，失败：%3$d，错误信息：%n%4$s", "SubDataInstallResult_2", "imsc-cc", new Object[0]), fileName, total, failed, msg.toString());
        } else {
            // “%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，错误信息：%n%5$s
            report = String.format(ResManager.loadKDString("“%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，错误信息：%n%5$s", "SubDataInstallResult_3", "imsc-cc", new Object[0]), fileName, total, total - failed, failed, msg.toString());
        }

        return report;
    }

    /**
     * 反馈数据中不包含文件处理错误信息
     */
    public String getSimpleReport() {
        // Uses the same branch order as getReport but never includes the message buffer, so the
        // text it returns carries no file error details.
        String report;
        if (isSuccess()) {
            // “%1$s”引入成功。总数：%2$d，成功：%3$d。
            report = String.format(ResManager.loadKDString("“%1$s”引入成功。总数：%2$d，成功：%3$d。", "SubDataInstallResult_0", "imsc-cc", new Object[0]), fileName, total, total - failed);
        } else if (isError()) {
            // “%1$s”引入异常。具体可查看日志。
            report = String.format(ResManager.loadKDString("“%1$s”引入异常。具体可查看日志。", "SubDataInstallResult_4", "imsc-cc", new Object[0]), fileName);
        } else if (total == failed) {
            // “%1$s”引入失败。总数：%2$d，失败：%3$d，具体可查看日志。
            report = String.format(ResManager.loadKDString("“%1$s”引入失败。总数：%2$d，失败：%3$d，具体可查看日志。", "SubDataInstallResult_5", "imsc-cc", new Object[0]), fileName, total, failed);
        } else {
            // “%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，具体可查看日志。
            report = String.format(ResManager.loadKDString("“%1$s”引入部分成功。总数：%2$d，成功：%3$d，失败：%4$d，具体可查看日志。", "SubDataInstallResult_6", "imsc-cc", new Object[0]), fileName, total, total - failed, failed);
        }

        return report;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUserTime(String userTime) {
        this.userTime = userTime;
    }

    public String getUserTime() {
        return userTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Clears success and sets the error flag before appending, so either report then takes the
     * error branch unless success is later set back to true; it returns this for chaining.
     */
    public SubDataInstallResult setError(String msg) {
        setSuccess(false);
        setError(true);
        this.msg.append(msg);

        return this;
    }

    /**
     * Changes no flags, so on a result still marked successful the text never shows, since only
     * the non-success branches of getReport print the buffer.
     */
    public SubDataInstallResult append(String msg) {
        this.msg.append(msg);

        return this;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * Returns the live buffer, so text appended through it shows up in later reports.
     */
    public StringBuilder getMsg() {
        return msg;
    }

}
