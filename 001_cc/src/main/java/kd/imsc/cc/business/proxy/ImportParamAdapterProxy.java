/*
 * Builds and drives the server-side import page for a business object.
 * createFormShowParamForImport picks a form or list show parameter. It fills the import custom
 * parameters from entity metadata (the save operation and the first enabled import plugin) and
 * from optional Excel settings, and specialFormParameters can then layer further values from a
 * JSON string. checkImportBtn reads the form's list layout and throws KdXkIprmException unless an
 * import action is still exposed. openFormView creates the page config and triggers loadData on
 * the server, returning the page id that closeFormView needs to close the same page.
 */
package kd.imsc.cc.business.proxy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.builder.ShowParameterBuilder;
import kd.imsc.cc.common.exception.KdXkIprmException;

public class ImportParamAdapterProxy {

    private final static Log LOGGER = LogFactory.getLog(ImportParamAdapterProxy.class);

    /**
     * These strings are the accepted top-level keys inside the "params" object read by
     * specialFormParameters; each one maps to a single setter on FormShowParameter.
     */
    private static final String SETCUSTOMPARAM = "setCustomParam";
    private static final String SETAPPID = "setAppId";
    private static final String SETCAPTION = "setCaption";
    private static final String ADDCUSTPLUGIN = "addCustPlugin";
    private ImportParamAdapterProxy() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns null when formId is empty or the builder gives no parameter; otherwise it sets Type,
     * KeyFields and OverrideEntry, then the fixed application and operation entries below.
     */
    public static FormShowParameter createFormShowParamForImport(String formId, String pageType, Map<String, String> excelParams) throws KdXkIprmException {
        if (StringUtils.isEmpty(formId)) {
            return null;
        }
        FormShowParameter showParameter;
        // Only the page type "bos_dynamicform" gets a plain form parameter; any other value,
        // including null, goes to the list builder.
        if ("bos_dynamicform".equals(pageType)) {
            showParameter = ShowParameterBuilder.formShowParameter(formId, ShowType.MainNewTabPage, null, null, null);
        } else {
            showParameter = ShowParameterBuilder.listShowParameter(formId, pageType, ShowType.MainNewTabPage, null, null, "", "");
        }
        if (showParameter == null) {
            return null;
        }

        // For a list parameter the config comes from its bill form id rather than from formId, so
        // bizAppNumber reflects the bill's application.
        FormConfig formConfig = getFormConfig(formId, showParameter);
        String bizAppNumber = formConfig.getBizAppNumber();
        String serviceAppId = getServiceAppId(formConfig.getAppId(), bizAppNumber, showParameter.getServiceAppId());
        LOGGER.info(String.format("createFormShowParamForImport serviceAppId:%1$s,appid:%2$s", serviceAppId, formConfig.getAppId()));

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        String entityDisplayName = entityType.getDisplayName().getLocaleValue();
        String entityName = entityType.getName();
        String saveOp = EntityMetadataCache.getDataEntityOperations(entityName).getSave();
        String importPlugin = getImportPlugin(entityName);
        // Without Excel settings the defaults mean an overridenew import, rows matched by id, and
        // entries overridden.
        if (excelParams == null || excelParams.isEmpty()) {
            showParameter.setCustomParam("Type", "overridenew");
            showParameter.setCustomParam("KeyFields", ",id,");
            showParameter.setCustomParam("OverrideEntry", "true");
        } else {
            String importType = excelParams.get("dataimporttype");
            if (StringUtils.isEmpty(importType)) {
                // With settings but no dataimporttype, only bd_accountview defaults to "new";
                // every other form defaults to "overridenew".
                if ("bd_accountview".equals(formId)) {
                    showParameter.setCustomParam("Type", "new");
                } else {
                    showParameter.setCustomParam("Type", "overridenew");
                }
            } else {
                showParameter.setCustomParam("Type", importType);
            }

            String keyFields = excelParams.get("keyfields");
            // A key-field list made only of commas counts as empty: for ",," removing the commas
            // leaves length 0, so ",id," is used.
            if (StringUtils.isEmpty(keyFields) || keyFields.replace(",", "").length() == 0) {
                showParameter.setCustomParam("KeyFields", ",id,");
            } else {
                showParameter.setCustomParam("KeyFields", keyFields);
            }

            String isOverrideEntry = excelParams.get("isoverrideentry");
            // The value is copied as given, so a missing isoverrideentry stores a null
            // OverrideEntry rather than the "true" default used when no settings are passed.
            showParameter.setCustomParam("OverrideEntry", isOverrideEntry);
        }
        // bizAppNumber feeds the app id as well as the CheckRightAppId and appId custom params, so
        // the permission check uses the same application.
        showParameter.setAppId(bizAppNumber);
        showParameter.setCustomParam("SetNULL", "true");
        showParameter.setCustomParam("ServiceAppId", serviceAppId);
        showParameter.setCustomParam("CheckRightAppId", bizAppNumber);
        showParameter.setCustomParam("BillFormId", formId);
        showParameter.setCustomParam("ListName", entityDisplayName);
        // The entity's save operation serves as both OpSave and OperateKey.
        showParameter.setCustomParam("OpSave", saveOp);
        showParameter.setCustomParam("ImportPlugin", importPlugin);
        showParameter.setCustomParam("OperateKey", saveOp);
        showParameter.setCustomParam("appId", bizAppNumber);
        // This replaces the MainNewTabPage type handed to the builder, so the page opens
        // non-modal.
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        return showParameter;
    }

    private static FormConfig getFormConfig(String formId, FormShowParameter showParameter) {
        FormConfig formConfig = null;
        if (showParameter instanceof ListShowParameter) {
            formConfig = FormMetadataCache.getListFormConfig(((ListShowParameter) showParameter).getBillFormId());
        } else {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    /**
     * Does nothing for an empty string or JSON without "params". Example:
     * {"params":{"setCustomParam":{"a":1},"setCaption":{"c":"X"}}} sets custom param a to "1" and
     * the caption to "X"; keys other than the four constants are ignored.
     */
    public static void specialFormParameters(String pageEnterParam, FormShowParameter formShowParameter) {
        if (StringUtils.isEmpty(pageEnterParam)) {
            return;
        }
        // The raw cast assumes every value under "params" is itself a JSON object whose name/value
        // pairs each drive one setter call.
        Map<String, Map<String,Object>> map = (Map) JSONObject.parseObject(pageEnterParam).getJSONObject("params");
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Map<String,Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> tempMap = entry.getValue();
            for (Map.Entry<String, Object> paramEntry : tempMap.entrySet()) {
                String name = paramEntry.getKey();
                // Values are converted to strings, and a JSON null stays null.
                String value = Objects.toString(paramEntry.getValue(), null);
                // For setAppId, setCaption and addCustPlugin only the value is used and the inner
                // name is ignored; each entry calls the setter again.
                switch (key) {
                    case SETCUSTOMPARAM:
                        formShowParameter.setCustomParam(name,value);
                        break;
                    case SETAPPID:
                        formShowParameter.setAppId(value);
                        break;
                    case SETCAPTION:
                        formShowParameter.setCaption(value);
                        break;
                    case ADDCUSTPLUGIN:
                        formShowParameter.addCustPlugin(value);
                        break;
                }
            }
        }
    }


    // 直接沿用显示参数中的服务应用ID
    private static String getServiceAppId(String appId, String bizAppNumber, String serviceAppId) {
        return serviceAppId;
    }


    /**
     * Returns the ClassName of the first plugin whose Enabled value is Boolean.TRUE in the
     * importdata operation's parameter/plugins list, and the empty string in every other case.
     */
    private static String getImportPlugin(String entityName) throws KdXkIprmException {
        Map<String, Object> importOpMap = EntityMetadataCache.getDataEntityOperate(entityName, "importdata");
        if (importOpMap != null && importOpMap.containsKey("parameter")) {
            LinkedHashMap<String, Object> opParam = (LinkedHashMap) importOpMap.get("parameter");
            if (!opParam.containsKey("plugins")) {
                return "";
            }
            ArrayList<LinkedHashMap<String, Object>> plugins = (ArrayList) opParam.get("plugins");
            if (plugins == null || plugins.isEmpty()) {
                return "";
            }

            for (int i = 0; i < plugins.size(); i++) {
                Map<String, Object> p = plugins.get(i);
                // Only an actual Boolean true counts; a string value such as "true" does not match
                // Boolean.TRUE.
                if (Boolean.TRUE.equals(p.get("Enabled"))) {
                    return String.valueOf(p.get("ClassName"));
                }
            }
            return "";
        }
        return "";
    }

    /**
     * Returns silently when the import action is reachable; otherwise it throws KdXkIprmException
     * with code 1001, using separate messages for unreadable metadata, an unsupported root layout
     * and a missing import action.
     */
    public static void checkImportBtn(String entityName) throws KdXkIprmException {
        // The form number is first resolved to its metadata id, which readMeta takes as input.
        String entityNumber = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KdXkIprmException(ResManager.loadKDString("查询元数据失败，请联系管理员。", "ImportParamAdapterProxy_0", "imsc-cc", new Object[0]), 1001);
        }
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(entityNumber, MetaCategory.Form);
        if (null == formMetadata || null == formMetadata.getRootAp()) {
            throw new KdXkIprmException(ResManager.loadKDString("查询元数据失败，请联系管理员。", "ImportParamAdapterProxy_0", "imsc-cc", new Object[0]), 1001);
        }

        FormAp rootAp = formMetadata.getRootAp();

        FormMetadata listMeta;

        // Only base-data and bill layouts provide a list layout; any other root type is treated as
        // not supporting import.
        if (rootAp instanceof BasedataFormAp) {
            listMeta = ((BasedataFormAp) rootAp).getListMeta();
        } else if (rootAp instanceof BillFormAp) {
            listMeta = ((BillFormAp) rootAp).getListMeta();
        } else {
            throw new KdXkIprmException(ResManager.loadKDString("该业务对象尚未支持导入，请联系管理员。", "ImportParamAdapterProxy_1", "imsc-cc", new Object[0]), 1001);
        }

        if (null == listMeta || CollectionUtils.isEmpty(listMeta.getItems())) {
            throw new KdXkIprmException(ResManager.loadKDString("查询元数据失败，请联系管理员。", "ImportParamAdapterProxy_0", "imsc-cc", new Object[0]), 1001);
        }


        List items = listMeta.getItems();
        // Only toolbar bar items are inspected; other list controls are filtered out.
        List<Object> barCollect = (List) items.stream().filter((t) -> t instanceof BarItemAp).collect(Collectors.toList());


        for (Object control : barCollect) {
            BarItemAp barItemAp = (BarItemAp) control;
            // A hidden bar item is skipped together with its dropdown, so an import entry under a
            // hidden button does not count.
            if (barItemAp.isHidden()) {
                continue;
            }
            if ("importdata".equals(barItemAp.getOperationKey())) {
                return;
            }
            // An importdata entry placed in the dropdown of a visible button is also accepted.
            List<DropdownItem> dropdownItems = barItemAp.getDropdownItems();
            if (CollectionUtils.isEmpty(dropdownItems)) {
                continue;
            }

            for (DropdownItem dropdownItem : dropdownItems) {
                if ("importdata".equals(dropdownItem.getOperationKey())) {
                    return;
                }
            }
        }

        // Reached only when no visible button and none of its dropdown entries exposes importdata.
        throw new KdXkIprmException(ResManager.loadKDString("此业务对象已经不支持导入，请手工维护。", "ImportParamAdapterProxy_2", "imsc-cc", new Object[0]), 1001);
    }


    // 在服务端创建页面配置并触发页面加载
    public static String openFormView(String formId, FormShowParameter parameter) {
        // Creates the config under the parameter's page id before dispatching loadData to that
        // same id.
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{parameter.getPageId(),
                        "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        // Callers keep this id and pass it, with the same formId, to closeFormView.
        return parameter.getPageId();
    }

    // 模拟点击工具栏关闭按钮关闭页面
    public static void closeFormView(String formId, String pageId) {
        // The action imitates a click on toolbarap item tblclose with the close key, so the page's
        // own close handling runs.
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
                new Object[]{pageId,
                        "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"tblclose\",\"close\"],\"postData\":[{},[]]}]"});
    }
}
