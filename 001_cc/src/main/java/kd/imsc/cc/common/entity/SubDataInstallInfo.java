/*
 * Holds the install scheme for one data file, bound to JSON by fastjson through the lowercase or
 * snake_case names given in @JSONField, while formId, name, plugin, number and open bind under
 * their field names. It names the target form and entry, the import and page settings, the key and
 * compare fields, and a per-object modify-config map. Like DataPackageModifyConfig's
 * replace-number rules, that map is keyed by string with JSONObject values. All values are kept as
 * given, with no checks.
 */
package kd.imsc.cc.common.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

public class SubDataInstallInfo {

    /**
     * 表单标识
     */
    private String formId;

    /**
     * 分录标识
     */
    @JSONField(name = "entityid")
    private String entityId;

    /**
     * 导入形态
     */
    @JSONField(name = "importtype")
    private String importType;

    /**
     * 名称
     */
    private String name;

    /**
     * Has no JSON name override, so it binds to the key "plugin"; SubDataConfigureInfo carries its
     * own separate plugin field, and nothing here links the two.
     */
    private String plugin;

    /**
     * 编号
     */
    private String number;

    /**
     * 页面类型
     */
    @JSONField(name = "pagetype")
    private String pageType;

    /**
     * 自定义页面
     */
    @JSONField(name = "custompage")
    private String customPage;

    /**
     * 导入形态
     */
    @JSONField(name = "dataimporttype")
    private String dataImportType;

    /**
     * 页面入参
     */
    @JSONField(name = "pageenterparam")
    private String pageEnterParam;

    /**
     * 关键字
     */
    @JSONField(name = "keyfields")
    private String keyFields;

    /**
     * 是否覆盖分录
     */
    @JSONField(name = "isoverrideentry")
    private String isOverrideEntry;

    /**
     * 对比字段
     */
    @JSONField(name = "compare_key")
    private int compareKey = 0;

    /**
     * 是否开启【正式引入时修改配置】，true-开启，false-关闭
     */
    private boolean open = true;

    /**
     * Bound from the data_modify_config key, with each value left as a raw JSONObject whose inner
     * keys are read by whoever uses the map; it stays null when the key is absent.
     */
    @JSONField(name = "data_modify_config")
    private Map<String, JSONObject> dataModifyMap;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getCustomPage() {
        return customPage;
    }

    public void setCustomPage(String customPage) {
        this.customPage = customPage;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }

    public String getPageEnterParam() {
        return pageEnterParam;
    }

    public void setPageEnterParam(String pageEnterParam) {
        this.pageEnterParam = pageEnterParam;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    /**
     * Kept as a string rather than a boolean, so callers interpret its text themselves.
     */
    public String getIsOverrideEntry() {
        return isOverrideEntry;
    }

    public void setIsOverrideEntry(String isOverrideEntry) {
        this.isOverrideEntry = isOverrideEntry;
    }

    /**
     * Defaults to 0 when the JSON has no compare_key.
     */
    public int getCompareKey() {
        return compareKey;
    }

    public void setCompareKey(int compareKey) {
        this.compareKey = compareKey;
    }

    public Map<String, JSONObject> getDataModifyMap() {
        return dataModifyMap;
    }

    public void setDataModifyMap(Map<String, JSONObject> dataModifyMap) {
        this.dataModifyMap = dataModifyMap;
    }

    /**
     * Defaults to true, so a scheme whose JSON omits the key keeps the modify-on-import switch on.
     */
    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
