/*
 * Describes one data file in a package and is bound to JSON by fastjson through the @JSONField key
 * names, while fileDirectory, plugin and synMode keep their field names as keys. It carries the
 * install way, config item name, file name, version code, a nested SubDataInstallInfo, the data
 * object type and a map of custom transfer parameters. Only getInstallCode reshapes its value;
 * every other accessor returns the field as stored.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

/**
 * 描述：单个数据文件的配置信息
 */
public class SubDataConfigureInfo {

    /**
     * 引入方式标识
     */
    @JSONField(name = "install_way")
    private int         installWay;

    /**
     * 配置项名称
     */
    @JSONField(name = "configitemname")
    private String      configItemName;

    /**
     * 文件名称
     */
    @JSONField(name = "filename")
    private String      fileName;

    /**
     * 文件路径
     */
    private String      fileDirectory;

    /**
     * 安装的版本号
     */
    @JSONField(name = "install_code")
    private String      installCode = "00.00.000";

    /**
     * 安装方案信息
     */
    @JSONField(name = "install_info")
    private SubDataInstallInfo installInfo;

    /**
     * 插件类
     */
    private String plugin;

    /**
     * 同步形态
     */
    private int synMode;

    /**
     * 数据对象类型
     */
    @JSONField(name = "dy_type")
    private String dyType;

    /**
     * 数据处理自定义转换属性
     */
    @JSONField(name = "custparam_tag")
    private Map<String, Object> dataTransferMap;

    public int getInstallWay() {
        return installWay;
    }

    public void setInstallWay(int installWay) {
        this.installWay = installWay;
    }

    public String getConfigItemName() {
        return configItemName;
    }

    public void setConfigItemName(String configItemName) {
        this.configItemName = configItemName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileDirectory() {
        return fileDirectory;
    }

    public void setFileDirectory(String fileDirectory) {
        this.fileDirectory = fileDirectory;
    }

    public SubDataInstallInfo getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(SubDataInstallInfo installInfo) {
        this.installInfo = installInfo;
    }

    public String getInstallCode() {
        // A code that parses as an int is zero-padded to six digits, so "123" becomes "000123" and
        // "-5" becomes "-00005", while "1234567" stays seven digits. Anything Integer.valueOf
        // rejects is returned unchanged. That includes the default "00.00.000", a value too large
        // for an int, and null.
        try {
            return String.format("%06d", Integer.valueOf(installCode));
        } catch (Exception e) {
            return installCode;
        }
    }

    public void setInstallCode(String installCode) {
        this.installCode = installCode;
    }

    public int getSynMode() {
        return synMode;
    }

    public void setSynMode(int synMode) {
        this.synMode = synMode;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getDyType() {
        return dyType;
    }

    public void setDyType(String dyType) {
        this.dyType = dyType;
    }

    public Map<String, Object> getDataTransferMap() {
        return dataTransferMap;
    }

    public void setDataTransferMap(Map<String, Object> dataTransferMap) {
        this.dataTransferMap = dataTransferMap;
    }
}
