/*
 * Outcome of checking one sub-package file: a success flag plus an error message.
 */
package kd.imsc.cc.common.entity;

/**
 * 描述：分包文件校验结果
 */
public class SubDataCheckResult {

    /**
     * Starts false, so a result counts as failed until setSuccess(true) is called.
     */
    private boolean success;

    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Marks the check failed with its reason.
     */
    public void setFail(String errorMsg) {
        // Clears success even after an earlier setSuccess(true), and replaces any earlier message.
        this.success = false;
        this.errorMsg = errorMsg;
    }
}
