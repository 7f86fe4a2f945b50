/*
 * Carries why a content package import failed: a numeric error code and its message, as plain
 * fields that default to 0 and null.
 */
package kd.imsc.cc.common.entity;

/**
 * 描述：内容包引入失败的结果
 */
public class InstallFailResult {

    /**
     * 错误码
     */
    private int code;

    /**
     * 错误信息
     */
    private String errMsg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
