/*
 * Holds the settings for changing one data object during a formal data package import:
 * replace-number rules keyed by name, the object's name, form id, type and path, an install count,
 * an encryption flag, and an on/off switch that starts on. The static parseReplaceRegMap builds
 * the rule map from a JSON object string.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 描述：数据包正式引入的化操作属性
 */
public class DataPackageModifyConfig {

    /**
     * 替换号配置
     */
    private Map<String, JSONObject> replaceRegMap;

    private String dyObjName;

    private String formId;

    private String dyObjType;

    private int installCount;

    /**
     * 数据对象路径
     */
    private String path;

    /**
     * 是否开启【正式引入时修改配置】，true-开启，false-关闭
     */
    private boolean open = true;

    private boolean isDataEncrypt;

    public Map<String, JSONObject> getReplaceRegMap() {
        return replaceRegMap;
    }

    public void setReplaceRegMap(Map<String, JSONObject> replaceRegMap) {
        this.replaceRegMap = replaceRegMap;
    }

    public int getInstallCount() {
        return installCount;
    }

    public void setInstallCount(int installCount) {
        this.installCount = installCount;
    }

    public String getDyObjName() {
        return dyObjName;
    }

    public void setDyObjName(String dyObjName) {
        this.dyObjName = dyObjName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDyObjType() {
        return dyObjType;
    }

    public void setDyObjType(String dyObjType) {
        this.dyObjType = dyObjType;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * 解析数据
     */
    public static Map<String, JSONObject> parseReplaceRegMap(String configStr) {
        // Null or empty text returns null rather than an empty map, so callers must check for null
        // before iterating.
        if (StringUtils.isEmpty(configStr)) {
            return null;
        }
        // The text must hold a JSON object; each top-level key becomes a map key, and its nested
        // object becomes the value.
        JSONObject configObj = JSON.parseObject(configStr);
        Set<String> keySet = configObj.keySet();
        // Sized to the key count, so {"A":{"x":1},"B":{"y":2}} gives two entries, A to {"x":1} and
        // B to {"y":2}.
        Map<String, JSONObject> regMap = new HashMap<>(keySet.size());
        for (String key : keySet) {
            regMap.put(key, configObj.getJSONObject(key));
        }
        return regMap;
    }

    public boolean isDataEncrypt() {
        return isDataEncrypt;
    }

    public void setDataEncrypt(boolean dataEncrypt) {
        isDataEncrypt = dataEncrypt;
    }
}
