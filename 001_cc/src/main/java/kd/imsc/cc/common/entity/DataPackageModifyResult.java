/*
 * Tells the import step how to treat one item: whether to install it, whether to run
 * replace-number processing, and which replace-number settings to use. Both flags start true. The
 * no-argument constructor keeps those defaults, and the two-argument one overwrites both.
 */
package kd.imsc.cc.common.entity;

import java.util.Map;

/**
 * 描述：数据包正式引入时的配置化处理结果
 */
public class DataPackageModifyResult {

    public DataPackageModifyResult() {
    }

    public DataPackageModifyResult(boolean isInstall, boolean isReplace) {
        this.isInstall = isInstall;
        this.isReplace = isReplace;
    }

    /**
     * 是否需要进行数据包引入操作标识
     */
    private boolean isInstall = true;

    /**
     * 是否需要进行替换号操作标识
     */
    private boolean isReplace = true;

    /**
     * 替换号配置
     */
    private Map<String, Object> replaceRegMap;

    public boolean isReplace() {
        return isReplace;
    }

    public void setReplace(boolean replace) {
        isReplace = replace;
    }

    public boolean isInstall() {
        return isInstall;
    }

    public void setInstall(boolean install) {
        isInstall = install;
    }

    public Map<String, Object> getReplaceRegMap() {
        return replaceRegMap;
    }

    public void setReplaceRegMap(Map<String, Object> replaceRegMap) {
        this.replaceRegMap = replaceRegMap;
    }
}
