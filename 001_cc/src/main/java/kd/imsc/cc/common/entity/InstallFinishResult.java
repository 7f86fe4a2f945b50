/*
 * Reports a finished content package import: a message for the user, the load log primary key as a
 * string, a numeric status and the names of the imported sub-package files. All four are plain
 * mutable fields, and fileNames keeps the caller's list reference.
 */
package kd.imsc.cc.common.entity;

import java.util.List;

/**
 * 描述：内容包引入完成的结果
 */
public class InstallFinishResult {

    /**
     * 完成提示信息
     */
    private String msg;

    /**
     * 加载日志主键
     */
    private String logPKId;

    /**
     * 加载状态
     */
    private int status;

    /**
     * 引入的分包文件名
     */
    private List<String> fileNames;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLogPKId() {
        return logPKId;
    }

    public void setLogPKId(String logPKId) {
        this.logPKId = logPKId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getFileNames() {
        return fileNames;
    }

    public void setFileNames(List<String> fileNames) {
        this.fileNames = fileNames;
    }
}
