/*
 * Ties a sub-package file name to its SubDataInstallResult details and an integer status, with no
 * logic of its own.
 */
package kd.imsc.cc.common.entity;

/**
 * 描述：分包文件引入结果类
 */
public class InstallSubDataResult {

    /**
     * 分包名称
     */
    private String fileName;

    /**
     * 每个分包的明细信息
     */
    private SubDataInstallResult result;

    /**
     * 分包状态值
     */
    private int subStatus;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public SubDataInstallResult getResult() {
        return result;
    }

    public void setResult(SubDataInstallResult result) {
        this.result = result;
    }

    /**
     * Any int is accepted; the meaning of each value comes from the code that writes it.
     */
    public int getSubStatus() {
        return subStatus;
    }

    public void setSubStatus(int subStatus) {
        this.subStatus = subStatus;
    }
}
