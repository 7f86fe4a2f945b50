/*
 * Backs a dialog that loads a content package and installs its data files. When new data is
 * created, the custom parameters are turned into a DataPackageInputModel and an install check is
 * started. That check calls checkDataPackageReplaceCallBack, which fills the entry grid with one
 * row per package file. Users can pick replacement base data for a row, preview an xlsx file, or
 * rate the package; the last clicked row index is kept in the page cache so later handlers know
 * which row to act on. Pressing install runs, in order, the package, language and version checks
 * in beforeDoOperation, then the function switch and dependency check in afterDoOperation, then a
 * load notice confirm. Saying Yes to that notice submits a background job with the replacement
 * data of the selected rows, and the job's result comes back through closedCallBack into the same
 * listener methods that update the grid.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.VersionService;
import kd.bos.portal.service.bo.Version;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.business.helper.FormOpenHelper;
import kd.imsc.cc.business.helper.LoadPackageHelper;
import kd.imsc.cc.business.helper.installprogress.InstallProgressHelper;
import kd.imsc.cc.business.helper.installprogress.InstallProgressServiceTaskImpl;
import kd.imsc.cc.business.install.IDataPackageInstallListener;
import kd.imsc.cc.business.iprm.IprmHelper;
import kd.imsc.cc.business.proxy.DataPackageInstallerProxy;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.entity.DataPackageInputModel;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;
import kd.imsc.cc.common.entity.DataPackageModifyResult;
import kd.imsc.cc.common.entity.InstallFailResult;
import kd.imsc.cc.common.entity.InstallFeedbackResult;
import kd.imsc.cc.common.entity.InstallFinishResult;
import kd.imsc.cc.common.entity.InstallSubDataResult;
import kd.imsc.cc.common.entity.SubDataInstallResult;
import kd.imsc.cc.common.model.ContentDetailModel;
import kd.imsc.cc.common.utils.ContentHelper;

// 包加载
public class LoadPackagePlugin extends AbstractFormPlugin implements IDataPackageInstallListener, RowClickEventListener,ProgresssListener, HyperLinkClickListener {

    private final static Log logger = LogFactory.getLog(LoadPackagePlugin.class);

    // globalVariable
    private static final String BTN_INSTALL = "btninstall";
    private static final String BTN_CANCEL = "btncancel";
    /**
     * The same key names both the entry entity in the model and the EntryGrid control, so row
     * indexes in the model and grid selection indexes refer to the same rows.
     */
    private static final String CONTROL_ENTRYENTITY = "entryentity";
    private static final String CONTROL_ROW_OPERATIONCOLUMNAP = "operationcolumnap";
    private static final String ENTRY_FIELD_SOURCE_OBJECT = "sourceobject";
    private static final String ENTRY_FIELD_SOURCE_NAME = "sourcename";
    private static final String ENTRY_FIELD_BILLNAME = "billname";
    private static final String ENTRY_FIELD_BUSINESSOBJECTTYPE = "businessobjecttype";
    private static final String ENTRY_FIELD_CHECK_RESULT = "checkresult";
    /**
     * Holds the replacement rule map serialized as JSON; when it is empty, initialize hides the
     * select-base-data item in that row's operation column and beforeDoOperation refuses the
     * operation.
     */
    private static final String ENTRY_FIELD_REPLACE_MAP = "replacemap";
    /**
     * Holds the display map built by getShowMapOfReplaceMap, display name to chosen value text, so
     * the user sees what each rule will be replaced with.
     */
    private static final String ENTRY_FIELD_SELECTEDDATA = "selecteddata";
    private static final String ENTRY_FIELD_INSTALL_RESULT = "installresult";
    /**
     * Link text set to the localized "view log" once a row has install output; clicking it opens
     * that file's sub-install log.
     */
    private static final String ENTRY_FIELD_OBJECT_ROAD = "objectroad";
    private static final String ENTRY_FIELD_INSTALLFORMID = "installformid";
    /**
     * Primary key of the cc_installlog record written by dataPackageInstallFinish and read back by
     * hyperLinkClick.
     */
    private static final String ENTRY_FIELD_INSTALLLOGID = "installlogid";
    /**
     * The business object link opens a list only when this field holds the string "true".
     */
    private static final String ENTRY_FIELD_OPEN = "open";
    private static final String ENTITY_SELECTBASEDATA = "cc_selectbasedata";
    private static final String ENTITY_CC_INSTALLLOG = "cc_installlog";
    private static final String ENTITY_CC_INSTALLLOGSHOW = "cc_installlogshow";
    private static final String ENTITY_BOS_USER = "bos_user";
    private static final String ENTITY_BOS_ORG = "bos_org";

    private static final String CALLBACK_KEY_SELECTBASEDATA = "callback_selectbasedata";
    private static final String CALLBACK_KEY_BTN_INSTALL = "callback_btninstall";
    private static final String CALLBACK_KEY_CHECK_DEPENDENCY = "callback_checkdependency";
    private static final String CALLBACK_KEY_INSTALL_PROGRESS = "callback_installprogress";
    /**
     * Page cache key for the index of the row last clicked, written by entryRowClick.
     */
    private static final String CACHE_KEY_INDEX = "cache_key_index";
    private static final String OPERATION_KEY_SELECTBASEDATA = "selectbasedata";
    private static final String CONTROL_PROGRESS = "progressbarap";
    private static final String CONTROL_PROGRESS_TIPS = "progresstips";
    private static final String CALLBACK_KEY_RESOURCE_SCORE = "callback_resource_score";


    /**
     * Returns -1 until a row has been clicked, because the cache key is absent; every caller
     * treats a negative value as no row chosen. The value is the last clicked row, not the grid's
     * current selection.
     */
    private int getCurRowIndex(){
        int value = -1;
        String content = getPageCache().get(CACHE_KEY_INDEX);
        if(!StringUtils.isBlank(content)){
            value = SerializationUtils.fromJsonString(content, Integer.class);
        }
        return value;
    }

    /**
     * Stored as a JSON string because the page cache holds strings; getCurRowIndex parses it back
     * to an Integer in later event handlers of the same view.
     */
    private void setCurRowIndex(Object value){
        getPageCache().put(CACHE_KEY_INDEX, SerializationUtils.toJsonString(value));
    }

    // 初始化数据
    @Override
    public void afterCreateNewData(EventObject e) {
        // Header name and bill number come straight from the custom parameters of the opening
        // form.
        FormShowParameter formShowParameter =this.getView().getFormShowParameter();
        String name =(String) formShowParameter.getCustomParam("form_key_name");
        String billno =(String) formShowParameter.getCustomParam("form_key_billno");
        this.getModel().setValue("name", name);
        this.getModel().setValue("billno", billno);
        DataPackageInputModel model = getDataPackageInputModel();
        if (model != null) {
            // Passing this plugin as the listener is what makes the proxy call back
            // checkDataPackageReplaceCallBack and the other listener methods on this form.
            DataPackageInstallerProxy installerProxy = new DataPackageInstallerProxy(model, this);
            installerProxy.invokeDataPackageInstallCheck();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 调整-全选
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        // Selection is only built when the entry has rows; for three rows the indexes {0, 1, 2}
        // are built and every row is selected.
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(entryEntity) && !entryEntity.isEmpty())
        {
            int size = entryEntity.size();
            EntryGrid entryGrid = this.getView().getControl(CONTROL_ENTRYENTITY);
            int[] rowIndexes = new int[size];
            for (int i =0; i<size; i++)
            {
                rowIndexes[i] = i;
            }
            entryGrid.selectRows(rowIndexes,0);
        }

        // 本地加载时隐藏评价按钮
        String type = (String)this.getView().getFormShowParameter().getCustomParam("tabSelectType");
        // Hides the rating button when the package is loaded from a local file (tab type
        // "localtab") and shows it for any other tab type.
        this.getView().setVisible(!"localtab".equals(type),new String[]{"btnscore"});
    }

    /**
     * Rebuilds the model from custom parameters on each call, so it needs no stored state.
     * form_key_billno, form_key_name and form_key_version must be present, since toString is
     * called on them. The tab type and resource file are cast to String and may be null, and
     * form_key_entryinfo is cast to a map of package file name to business object name.
     */
    private DataPackageInputModel getDataPackageInputModel() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String id = formShowParameter.getCustomParam("form_key_billno").toString();
        String name = formShowParameter.getCustomParam("form_key_name").toString();
        String version = formShowParameter.getCustomParam("form_key_version").toString();
        String type = (String)formShowParameter.getCustomParam("tabSelectType");
        String resourceFile = (String)formShowParameter.getCustomParam("resourcefile");
        Map<String, String> billNameMap = (Map<String, String>) formShowParameter.getCustomParam("form_key_entryinfo");
        return new DataPackageInputModel.Builder().id(id).name(name).ver(version).type(type).resourceFileUrl(resourceFile)
                .objInfoMap(billNameMap).builder();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the cancel button is handled in click; install runs as a form operation through
        // beforeDoOperation and afterDoOperation.
        this.addClickListeners(new String[]{BTN_INSTALL,BTN_CANCEL});
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);

        // 监听行点击事件
        entryGrid.addRowClickListener(this);
        // 监听链接点击事件
        entryGrid.addHyperClickListener(this);
    }

    // 监听按钮事件
    @Override
    public void click(EventObject evt) {
        // Ignores events without a source or from non-control sources; of the two registered
        // buttons, only cancel acts here, closing the view.
        super.click(evt);
        Object source = evt.getSource();
        if(source == null){
            return;
        }
        if (source instanceof Control) {
            Control control = (Control)source;
            String key = control.getKey();
            if(key.equals(BTN_CANCEL)){ // 取消
                this.getView().close();
            }
        }
    }

    // 监听对话框回调事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Yes on the load notice starts the install; the selection is read again here because the
        // user may have changed it since the dependency check.
        if(evt.getCallBackId().equals(CALLBACK_KEY_BTN_INSTALL) && evt.getResult().equals(MessageBoxResult.Yes)){
            // 获取选中的行
            EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
            // An empty selection stops here with an error, even though checkDependency let the
            // flow through with no rows selected.
            int[] rows = entryGrid.getSelectRows();
            if(rows.length == 0){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择要加载的数据。","LoadPackagePlugin_0", "imsc-cc", new Object[0]));
                return;
            }

            DataPackageInputModel model = getDataPackageInputModel();
            if (model != null) {
                // Replacement parameters are gathered from the selected rows before submitting,
                // because the background job only gets what is put into jobParam.
                Map<String, DataPackageModifyResult> replaceData = getDataPackageReplaceAsync();
                Map<String,Object> jobParam = new HashMap<>(2);
                jobParam.put("job_param_model", JSON.toJSONString(model));
                jobParam.put("job_param_replaceData",JSON.toJSONString(replaceData));

                // The job is submitted with InstallProgressServiceTaskImpl; the close callback key
                // lets closedCallBack receive the job's JSON feedback and write it into the grid.
                InstallProgressHelper.buildAndCommitJobFormInfo(getView(), InstallProgressServiceTaskImpl.class.getName(), jobParam,
                        new CloseCallBack(this, CALLBACK_KEY_INSTALL_PROGRESS));
            }
        }else if(evt.getCallBackId().equals(CALLBACK_KEY_CHECK_DEPENDENCY)){
            // 校验依赖
            if(evt.getResult().equals(MessageBoxResult.Yes)){
                // 加载提示
                showLoadTip();
            }
        }
    }

    @Override
    public void initialize() {

        // 包数据事件
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        // The package data listener runs while the grid formats cells; it only touches the
        // operation column named operationcolumnap, and per row shows the select-base-data item
        // only when that row's replacemap text is non-empty.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn && CONTROL_ROW_OPERATIONCOLUMNAP.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())){
                DynamicObject dynamicObject = pkEvent.getRowData();
                String content = dynamicObject.get(ENTRY_FIELD_REPLACE_MAP).toString();
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                for (OperationColItem operationColItem:operationColItems)
                {
                    if(OPERATION_KEY_SELECTBASEDATA.equalsIgnoreCase(operationColItem.getOperationKey()))
                    {
                        operationColItem.setVisible(!kd.bos.dataentity.utils.StringUtils.isEmpty(content));
                        // Stops at the first item with the select-base-data key; any other items
                        // in the column keep their visibility.
                        break;
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The row index comes from the clicked cell, not from the cached row index, so links work
        // without a prior row click.
        int index =  hyperLinkClickEvent.getRowIndex();
        if (hyperLinkClickEvent.getFieldName().equals(ENTRY_FIELD_BUSINESSOBJECTTYPE)) {
            String isOpen = (String) this.getModel().getValue(ENTRY_FIELD_OPEN, index);
            String formId = (String) this.getModel().getValue(ENTRY_FIELD_BILLNAME, index);
            // The list is opened only when the row is marked open with "true" and has a form id in
            // billname; otherwise a tip says this data cannot be viewed.
            if (kd.bos.dataentity.utils.StringUtils.isBlank(isOpen) || !"true".equals(isOpen) || kd.bos.dataentity.utils.StringUtils.isBlank(formId)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看此类数据。", "LoadPackagePlugin_1", "imsc-cc", new Object[0]));
                return;
            }
            // A form id of two characters or fewer also gets the same tip instead of opening a
            // list.
            if(!kd.bos.dataentity.utils.StringUtils.isBlank(formId) && formId.length() > 2){
                FormOpenHelper.showList(this, formId);
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看此类数据。", "LoadPackagePlugin_1", "imsc-cc", new Object[0]));
            }
        }else if (hyperLinkClickEvent.getFieldName().equals(ENTRY_FIELD_OBJECT_ROAD)) {
            // For the log link, the row's log id and file name pick the sub-install entry of the
            // install log whose subtitle equals the file name.
            String logId = (String) this.getModel().getValue(ENTRY_FIELD_INSTALLLOGID, index);
            String fileName = (String) this.getModel().getValue(ENTRY_FIELD_SOURCE_NAME, index);

            logger.info("查看日志："+logId);

            // Rows that have not finished installing have no log id, so the click does nothing.
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(logId)) {
                return;
            }

            DynamicObject logObj = BusinessDataServiceHelper.loadSingle(logId, ENTITY_CC_INSTALLLOG);
            DynamicObjectCollection subInstallEntry = logObj.getDynamicObjectCollection("sub_install_entry");
            // Stays empty when no sub entry matches the file name; the log form is still opened
            // with that empty value.
            String largeTextTag = "";
            for (DynamicObject subLog : subInstallEntry){
                if(subLog.getString("subtitle").equals(fileName)){
                    largeTextTag = subLog.getString("subinstallmsg_tag");
                    break;
                }
            }

            // Shows the sub-log in a modal cc_installlogshow form, passing lock=true and the
            // sub-entry's large text tag as parameters.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(ENTITY_CC_INSTALLLOGSHOW);
            showParameter.setCaption(ResManager.loadKDString("子包安装日志","LoadPackagePlugin_2",  "imsc-cc", new Object[0]));
            showParameter.setCustomParam("lock", true);
            showParameter.setCustomParam("largeTextValue", largeTextTag);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Package and dependency counts are received but not used by this form.
     */
    @Override
    public void dataPackageInstallInfoCallback(int packageCnt, int dependencyCnt) {
    }

    /**
     * Updates the first row whose sourcename equals the file name inside installResult; the
     * separate fileName argument is only logged. result is stored as the row's install status, the
     * form id only when one is reported, and the row gets the view-log link.
     */
    @Override
    public void dataPackageInstallProgress(String fileName, SubDataInstallResult installResult, int result) {

        logger.info("fileName {} installResult {}",fileName,JSONObject.toJSONString(installResult));
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!dynamicObject.get(ENTRY_FIELD_SOURCE_NAME).equals(installResult.getFileName())){
                continue;
            }
            dynamicObject.set(ENTRY_FIELD_INSTALL_RESULT,result);
            if(installResult.getFormId() != null){
                dynamicObject.set(ENTRY_FIELD_INSTALLFORMID,installResult.getFormId());
            }
            dynamicObject.set(ENTRY_FIELD_OBJECT_ROAD, ResManager.loadKDString("查看日志", "LoadPackagePlugin_3", "imsc-cc", new Object[0]));
            break;
        }
        // Refreshes the grid so the changed cells reach the client.
        this.getView().updateView(CONTROL_ENTRYENTITY);
    }

    /**
     * Marks every row whose file name is in fileNames with the view-log link and the install log
     * id; installMsg is only logged and result is not read.
     */
    @Override
    public void dataPackageInstallFinish(String installMsg, String id, int result, List<String> fileNames) {
        logger.info("installMsg {} ",installMsg);

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String fileName = dynamicObject.get(ENTRY_FIELD_SOURCE_NAME).toString();
            // Each row's file name is looked up in the list converted to an array, so the cost
            // grows with rows times files.
            if (!ArrayUtils.contains(fileNames.toArray(), fileName)){
                continue;
            }

            dynamicObject.set(ENTRY_FIELD_OBJECT_ROAD, ResManager.loadKDString("查看日志", "LoadPackagePlugin_3", "imsc-cc", new Object[0]));
            dynamicObject.set(ENTRY_FIELD_INSTALLLOGID, id);

        }
        this.getView().updateView(CONTROL_ENTRYENTITY);
    }

    @Override
    public void dataPackageInstallFail(int errorCode, String msg) {
        // Failures are logged and shown as a tip; grid rows are left unchanged.
        logger.error("dataPackageInstallFail code {} msg {}",errorCode,msg);
        this.getView().showTipNotification(msg);
    }

    /**
     * Called during the install check with a map of package file name to its modify config;
     * appends one row per file and preselects only files never installed. Example: a.xlsx with
     * install count 0, b.xlsx with 2 and c.xlsx with 0 fill selectRows with 0 and 2, selectedCount
     * is 2, and rows {0, 2} are selected.
     */
    @Override
    public Map<String, DataPackageModifyResult> checkDataPackageReplaceCallBack(Map<String, DataPackageModifyConfig> beforeDataPackageMap) {
        // 根据检查结果填充分录，未安装过的文件默认勾选
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        DynamicObjectCollection entryData = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        // Falls back to an empty map when form_key_entryinfo is missing or not a map, so objName
        // is then null and businessobjecttype stays unset.
        Map<String, String> billNameMap = new HashMap<>(4);
        Object entryInfo = this.getView().getFormShowParameter().getCustomParam("form_key_entryinfo");
        if(entryInfo instanceof Map) {
            billNameMap = (Map<String, String>) entryInfo;
        }
        // The array is sized for every row but only the first selectedCount slots are filled with
        // rows never installed; only those slots are selected below.
        int[] selectRows = new int[beforeDataPackageMap.size()];
        int selectedCount = 0;
        int rowIndex = 0;
        // One entry row is appended per package file in the map's iteration order, so rowIndex
        // matches the new row's index only while the entry starts empty.
        for(Map.Entry<String, DataPackageModifyConfig> entry : beforeDataPackageMap.entrySet()){
            DynamicObject entryRow = entryData.addNew();
            entryRow.set(ENTRY_FIELD_SOURCE_NAME, entry.getKey());
            String objName = billNameMap.get(entry.getKey());
            if(objName != null) {
                entryRow.set(ENTRY_FIELD_BUSINESSOBJECTTYPE, objName);
            }
            DataPackageModifyConfig dataPackageModifyConfig = entry.getValue();
            // Stored per row so the preview operation can refuse encrypted package data.
            entryRow.set("dataencrypt", dataPackageModifyConfig.isDataEncrypt());// 内容包加密标识
            entryRow.set(ENTRY_FIELD_BILLNAME, dataPackageModifyConfig.getFormId());
            // A count of 0 gives the "can be loaded" text; any other count is formatted into the
            // message, so 3 reads as installed successfully 3 times.
            int installCount = dataPackageModifyConfig.getInstallCount();

            if(installCount == 0) {
                entryRow.set(ENTRY_FIELD_CHECK_RESULT, ResManager.loadKDString("该文件可加载。", "LoadPackagePlugin_4", "imsc-cc", new Object[0]));
                selectRows[selectedCount++] = rowIndex;
            } else {
                entryRow.set(ENTRY_FIELD_CHECK_RESULT, String.format(ResManager.loadKDString("该文件已成功安装%s次。如仍需安装，可重新勾选安装。", "LoadPackagePlugin_5", "imsc-cc", new Object[0]), installCount));
            }

            // Rows with replacement rules get default user or org values filled in, then both the
            // rule JSON and its display map are stored; rows without rules keep replacemap empty.
            Map<String, JSONObject> replaceRegMap = dataPackageModifyConfig.getReplaceRegMap();
            if(replaceRegMap != null && replaceRegMap.size() > 0){
                replaceRegMap = defaultValueOfReplaceMap(replaceRegMap); // 设置默认值
                entryRow.set(ENTRY_FIELD_REPLACE_MAP, SerializationUtils.toJsonString(replaceRegMap));
                Map<String, Object> showMapOfReplaceMap = getShowMapOfReplaceMap(replaceRegMap);
                entryRow.set(ENTRY_FIELD_SELECTEDDATA, showMapOfReplaceMap);
            }
            // The whole config is kept as JSON in sourceobject; getDataPackageReplaceAsync and the
            // select-base-data callback read it back and closedCallBack rewrites its rule map.
            entryRow.set(ENTRY_FIELD_SOURCE_OBJECT, SerializationUtils.toJsonString(dataPackageModifyConfig));
            entryRow.set(ENTRY_FIELD_OPEN, dataPackageModifyConfig.isOpen());
            rowIndex++;
        }

        // Trims the array to the filled slots, so unused trailing zeros never select row 0 by
        // mistake.
        entryGrid.selectRows(Arrays.copyOf(selectRows, selectedCount),0);

        // Returns null; this stage only fills the grid, and replacement parameters are collected
        // later by getDataPackageReplaceAsync.
        return null;
    }

    /**
     * 若有userid或orgid设置默认值
     */
    Map<String, JSONObject> defaultValueOfReplaceMap(Map<String, JSONObject> replaceRegMap){
        // The current user's id, name and number and the request org's id, name and number are
        // read once before the loop and reused for every rule.
        long id = UserServiceHelper.getCurrentUserId();
        DynamicObject user = UserServiceHelper.getCurrentUser("name,number");
        long orgId = RequestContext.get().getOrgId();
        List<String> propertyNameList = new ArrayList<>();
        propertyNameList.add("name");
        propertyNameList.add("number");
        Map<String, Object> orgProperty = OrgUnitServiceHelper.getOrgProperty(orgId, propertyNameList);
        for(Map.Entry<String, JSONObject> entry : replaceRegMap.entrySet()){
            // A rule with no new_data that targets bos_user gets the current user as its default.
            // Example: {"target_formId":"bos_user"} gains new_data as the user id, new_data_chn as
            // the name and new_data_number as the number. Rules that already have new_data are
            // left as they are, and target_formId must be present in every rule lacking new_data.
            if(entry.getValue().get("new_data") == null && entry.getValue().get("target_formId").equals(ENTITY_BOS_USER)){
                String name = user.get("name").toString();
                String number = user.get("number").toString();
                JSONObject valueMap = entry.getValue();
                setNewData(valueMap,"new_data", id);
                setNewData(valueMap,"new_data_chn", name);
                setNewData(valueMap,"new_data_number", number);
            }
            // Same defaulting for rules targeting bos_org, using the org from the request context.
            if(entry.getValue().get("new_data") == null && entry.getValue().get("target_formId").equals(ENTITY_BOS_ORG)){
                String name = orgProperty.get("name").toString();
                String number = orgProperty.get("number").toString();
                JSONObject valueMap = entry.getValue();
                setNewData(valueMap,"new_data", orgId);
                setNewData(valueMap,"new_data_chn", name);
                setNewData(valueMap,"new_data_number", number);
            }
        }

        // The JSONObjects are changed in place, so the returned map is the same instance that was
        // passed in.
        return replaceRegMap;
    }

    /**
     * 获取参数中的显示信息
     */
    Map<String, Object> getShowMapOfReplaceMap(Map<String, JSONObject> replaceRegMap){
        // Keys the result by the rule's display_name when present, otherwise by the rule key, and
        // takes the value from new_data_chn. Rules without new_data_chn are left out. Example:
        // {"org":{"display_name":"Org","new_data_chn":"HQ"}} gives {"Org":"HQ"}. Two rules with
        // the same display name keep whichever the iteration reaches last.
        Map<String, Object> mapDataNewData = new HashMap<>();
        String key_new_data = "new_data_chn";
        String key_display_name = "display_name"; // 基础资料名称
        for(Map.Entry<String, JSONObject> entry : replaceRegMap.entrySet()){
            String key = entry.getKey();
            if(entry.getValue().containsKey(key_display_name)){
                key = entry.getValue().get(key_display_name).toString();
            }
            if(entry.getValue().containsKey(key_new_data)){
                mapDataNewData.put(key, entry.getValue().get(key_new_data));
            }
        }
        return mapDataNewData;
    }

    /**
     * 设置新值
     */
    void setNewData(JSONObject map, String key, Object newData){
        // A null map is ignored; otherwise any existing value under the key is replaced by
        // newData.
        if(map == null){
            return;
        }
        if(map.containsKey(key)){
            map.remove(key);
        }
        map.put(key, newData);
    }

    /**
     * 获取选中行的包数据替换参数
     */
    @Override
    public Map<String,DataPackageModifyResult> getDataPackageReplaceAsync(){
        // Builds one DataPackageModifyResult per selected row, keyed by the row's file name, from
        // the config JSON held in sourceobject.
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        DynamicObjectCollection entryDataList = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);

        Map<String,DataPackageModifyResult> dataMap = new HashMap<>();

        int index  = 0;
        // index advances for every row, skipped ones included, so it stays equal to the row
        // position that the grid selection refers to.
        for (DynamicObject entryRowData : entryDataList){
            if(!ArrayUtils.contains(rows,index++)){
                continue;
            }
            String key = entryRowData.get(ENTRY_FIELD_SOURCE_NAME).toString();
            String content = (String)entryRowData.get(ENTRY_FIELD_SOURCE_OBJECT);
            DataPackageModifyConfig dataPackageModifyConfig = SerializationUtils.fromJsonString(content, DataPackageModifyConfig.class);

            boolean isReplace = true;
            Map<String, Object> mapResult = new HashMap<>();
            // A row with no config or no rules is sent with isReplace false and an empty
            // replacement map.
            if(dataPackageModifyConfig == null || dataPackageModifyConfig.getReplaceRegMap() == null || dataPackageModifyConfig.getReplaceRegMap().isEmpty()){
                isReplace = false;// 无替换信息
            }
            else {
                Set<Map.Entry<String, JSONObject>> entrySet = dataPackageModifyConfig.getReplaceRegMap().entrySet();
                for (Map.Entry<String, JSONObject> entry : entrySet){
                    String column = entry.getKey();
                    Map<String, Object> modifyObj = new HashMap<>();

                    JSONObject entryValue = entry.getValue();
                    String pkId = entryValue.getString("new_data");
                    // Rules without a chosen new_data are skipped, so they are not replaced.
                    if(kd.bos.dataentity.utils.StringUtils.isEmpty(pkId)){
                        continue;
                    }
                    modifyObj.put("fields",entryValue.getJSONArray("fields"));
                    // The chosen record is loaded from its target form and the rule is included
                    // only when the record exists. Example: new_data "123" on bos_user that exists
                    // yields {"fields": [...], "pkId": "123", "entityName": "bos_user"} under the
                    // rule key.
                    DynamicObject valueObj = BusinessDataServiceHelper.loadSingle(pkId, entryValue.getString("target_formId"));
                    if(valueObj != null){
                        modifyObj.put("pkId", pkId);
                        modifyObj.put("entityName", entryValue.getString("target_formId"));

                        mapResult.put(column, modifyObj);
                    }
                }
            }

            // isReplace stays true for a row that has rules even when every rule was skipped and
            // mapResult is empty.
            DataPackageModifyResult dataPackageModifyResult = new DataPackageModifyResult(true,isReplace);
            dataPackageModifyResult.setReplaceRegMap(mapResult);
            dataMap.put(key,dataPackageModifyResult);
        }

        return dataMap;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Caching the clicked row is what lets the select-base-data and preview operations and the
        // select-base-data close callback know their target row.
        int row = evt.getRow();
        setCurRowIndex(row);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Dispatches on the operation key: select base data, preview file, rating, or the install
        // checks.
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if(OPERATION_KEY_SELECTBASEDATA.equals(operateKey)) {
            // 选择基础资料
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(ENTITY_SELECTBASEDATA);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_SELECTBASEDATA));
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

            // Uses the cached last clicked row; without any prior row click the operation stops
            // with a "no row selected" error.
            int index = getCurRowIndex();
            if(index < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中行","LoadPackagePlugin_6", "imsc-cc", new Object[0]));
                return;
            }

            // The rule JSON is passed as form_key_replace_map to the floating selector; its
            // returned map is applied in closedCallBack to the same cached row.
            String content = this.getModel().getValue(ENTRY_FIELD_REPLACE_MAP, index).toString();
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(content)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无需替换关键值。","LoadPackagePlugin_7", "imsc-cc", new Object[0]));
                return;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("form_key_replace_map", content);


            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        } else if("previewfile".equals(operateKey)) {
            // 预览Excel
            int index = getCurRowIndex();
            if(index < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选中行","LoadPackagePlugin_6",  "imsc-cc", new Object[0]));
                return;
            }

            // Only names ending in ".xlsx" can be previewed; "data.xls" or "data.csv" get the
            // error.
            String sourceName = this.getModel().getValue(ENTRY_FIELD_SOURCE_NAME, index).toString();
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(sourceName) || !sourceName.endsWith(".xlsx")) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持预览xlsx格式的Excel文件。","LoadPackagePlugin_8", "imsc-cc", new Object[0]));
                return;
            }

            // dataencrypt was set for every row in checkDataPackageReplaceCallBack, and a true
            // value blocks preview.
            Boolean isDataEncrypt = (Boolean) this.getModel().getValue("dataencrypt", index);
            if(isDataEncrypt) {
                this.getView().showTipNotification(ResManager.loadKDString("内容包数据加密，无法预览。","LoadPackagePlugin_9", "imsc-cc", new Object[0]));
                return;
            }

            DataPackageInputModel model = getDataPackageInputModel();

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("cc_excelpreview");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The preview form receives the serialized package model under c_c_i and the file name
            // under p_f_n, so it can locate the file inside the package.
            formShowParameter.setCustomParam("c_c_i", JSONObject.toJSONString(model));
            formShowParameter.setCustomParam("p_f_n", sourceName);

            this.getView().showForm(formShowParameter);
        }
        else if("btnscore".equals(operateKey)) { // 评价
        	// Opens the rating form for this package's bill number; closedCallBack reports success
        	// when the form returns submitSuccess true.
        	FormShowParameter formShowParameter = new FormShowParameter();
    		formShowParameter.setFormId("cc_resource_score");
    		formShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_RESOURCE_SCORE));
    		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    		
    		Map<String, Object> params = new HashMap<>(2);
    		params.put("form_key_billno", this.getModel().getValue("billno"));
    		
    		formShowParameter.setCustomParams(params);
    		this.getView().showForm(formShowParameter);
        }
        else if(BTN_INSTALL.equals(operateKey)) { // 点击加载
            /*获取当前资源的加载类型*/
            String tabSelectType = (String)this.getView().getFormShowParameter().getCustomParam("tabSelectType");
            // Local packages skip the availability, language and version checks and go straight on
            // to afterDoOperation.
            if ("localtab".equals(tabSelectType)){
                return;
            }

            Map<String,Object> header = new HashMap<>(2);
            header.put("pkgNum",this.getModel().getValue("billno"));
            header.put("need_pic","0");
            // Package details are fetched by bill number without pictures; a failed call, an
            // unsuccessful result or missing data cancels the operation as an unlisted or disabled
            // package.
            BizOperationResult detail = GcpManager.getDetail(header);
            if(null == detail || !detail.getSuccess() || null == detail.getData()){
                this.getView().showErrorNotification(ResManager.loadKDString("内容包已下架或禁用，此安装不可用。","LoadPackagePlugin_10", "imsc-cc", new Object[0]));
                args.setCancel(true);
                return;
            }
            ContentDetailModel contentDetailModel = JSON.parseObject(JSON.toJSONString(detail.getData()), ContentDetailModel.class);
            // 加载语言校验，不支持则不允许加载
            String supportlanguage = contentDetailModel.getSupportlanguage();
            // supportlanguage is a comma-separated list of locale strings, and the current request
            // locale must be one of them; an empty list allows any language.
            if (StringUtils.isNotEmpty(supportlanguage)){
                 String [] langs = supportlanguage.split(",");
                if (!Arrays.asList(langs).contains(RequestContext.get().getLang().getLocale().toString())){
                    args.setCancel(true);
                    this.getView().showErrorNotification(ContentHelper.getLanguageAuthenTips());
                    return;
                }
            }

            //发起加载前判断系统版本号是否符合要求
            List<Version> versions = VersionService.getVersionInfos();
            boolean backwards = contentDetailModel.isBackwards();//是否允许系统兼容（boolean）
            // The system version is taken from the first installed product whose number starts
            // with "constellation_".
            Optional<Version> constellation = versions.stream().filter(o -> o.getProductNumber().startsWith("constellation_")).findFirst();
            // Each supported version is taken as the text after its first "V" and sorted by
            // NewResourcePlugin.compareVersion, so the last element is the highest; for example
            // "V6.0.1" gives "6.0.1", and "9.0.0" sorts before "10.0.0".
            List<String> starryVersion = contentDetailModel.getStarryVersion().stream().map(o -> o.split("V")[1]).sorted(NewResourcePlugin::compareVersion).collect(Collectors.toList());
            // When no product number starts with "constellation_", or the package lists no
            // version, the version check is skipped and loading goes ahead.
            if(constellation.isPresent() && !starryVersion.isEmpty()) {
                 String  version = removeLastVersion(constellation.get().getVersion());
                if(!starryVersion.contains(version)){
                    //允许系统兼容,展示 高于当前版本的版本，能安装
                     String maxVersion = starryVersion.get(starryVersion.size() - 1);//找出允许兼容的版本
                    // A version not in the list is allowed only when the package allows backward
                    // compatibility and the highest supported version is not above the current
                    // one. Example: supported 6.0.1 and 7.0.2, current 7.1.0, backwards true gives
                    // a compare result below 0 and loading goes ahead; with backwards false it is
                    // cancelled.
                    if(!backwards || NewResourcePlugin.compareVersion(maxVersion, version) > 0){
                        args.setCancel(true);
                        this.getView().showErrorNotification(ResManager.loadKDString("内容包不适用于当前系统版本。","LoadPackagePlugin_11",  "imsc-cc", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Local packages go straight to the dependency check; other packages must first pass the
        // function enable check. Any exception raised in either path is shown as a tip and the
        // install stops there.
        if(args.getOperateKey().equals(BTN_INSTALL)) { // 点击加载
            try{
                String type = (String)this.getView().getFormShowParameter().getCustomParam("tabSelectType");
                //本地加载类型，仅提示加载类型即可,无需判断功能开关
                if ("localtab".equals(type)){
                    // If the dependency confirm was shown, the load notice waits for its Yes in
                    // confirmCallBack instead of being shown here.
                    boolean checkResult = checkDependency();
                    if(checkResult) {
                        showLoadTip();
                    }
                    return;
                }
                //资源安装需要判断当前功能是否已被禁用
                IprmHelper.checkFuncEnableUse("imsc","cc","startLoading");
                boolean checkResult = checkDependency();
                if(checkResult) {
                    showLoadTip();
                }
            }catch (Exception e){
                this.getView().showTipNotification(e.getMessage());
            }
        }
    }

    /**
     * The Yes answer of this YesNo confirm comes back to confirmCallBack under
     * CALLBACK_KEY_BTN_INSTALL, which submits the install job.
     */
    private void showLoadTip() {
        this.getView().showConfirm(ResManager.loadKDString("加载须知", "LoadPackagePlugin_12",
                "imsc-cc", new Object[0]), NewResourcePlugin.getLoadTipHintMsg(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_KEY_BTN_INSTALL, this));
    }

    /**
     * Returns true when the load notice can be shown right away. That happens with no rows
     * selected, leaving the error to confirmCallBack, or when the helper reports no dependency
     * tip. Otherwise it shows the tip as a YesNo confirm and returns false.
     */
    private boolean checkDependency() {
        // 获取选中的行
        EntryGrid entryGrid = this.getControl(CONTROL_ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        if(rows.length == 0){
            return true;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(CONTROL_ENTRYENTITY);
        String tip = LoadPackageHelper.getDependencyTip(dynamicObjects, rows);
        if(kd.bos.dataentity.utils.StringUtils.isBlank(tip)){
            return true;
        }

        this.getView().showConfirm(LoadPackageHelper.getCheckDependTitle(),
                tip, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(CALLBACK_KEY_CHECK_DEPENDENCY, this));
        return false;

    }

    /**
     * 对话框关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);

        // Each close callback is told apart by the action id set when its form was opened.
        String actionId = closedCallBackEvent.getActionId();
        // The map returned by the selector replaces the row's display map, its replacemap JSON and
        // the rule map inside sourceobject. Keeping the three in step matters because
        // getDataPackageReplaceAsync reads only sourceobject and the operation column reads only
        // replacemap.
        if((actionId.equals(CALLBACK_KEY_SELECTBASEDATA)) && closedCallBackEvent.getReturnData() != null) {
            Map<String, JSONObject> mapData = (Map<String, JSONObject>) closedCallBackEvent.getReturnData();
            int index = getCurRowIndex();
            // Without a cached row the returned selection is dropped.
            if(index >= 0) {
                Map<String, Object> showMapOfReplaceMap = getShowMapOfReplaceMap(mapData);
                this.getModel().setValue(ENTRY_FIELD_SELECTEDDATA,showMapOfReplaceMap, index);
                this.getModel().setValue(ENTRY_FIELD_REPLACE_MAP, SerializationUtils.toJsonString(mapData), index);

                DataPackageModifyConfig dataPackageModifyConfig = SerializationUtils.fromJsonString(this.getModel().getValue(ENTRY_FIELD_SOURCE_OBJECT, index).toString(), DataPackageModifyConfig.class);
                dataPackageModifyConfig.setReplaceRegMap(mapData);
                this.getModel().setValue(ENTRY_FIELD_SOURCE_OBJECT, SerializationUtils.toJsonString(dataPackageModifyConfig), index);
            }
        } else if(actionId.equals(CALLBACK_KEY_RESOURCE_SCORE)) {
        	Object returnData = closedCallBackEvent.getReturnData();
        	if(returnData instanceof Map) {
        		Map<String, Object> data = (Map<String, Object>) returnData;
        		// The rating form's map must contain submitSuccess, since toString is called on
        		// it; only a true value shows the success message.
        		boolean submitSuccess = Boolean.parseBoolean(data.get("submitSuccess").toString());
        		if(submitSuccess) {
        			this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。","LoadPackagePlugin_13", "imsc-cc", new Object[0]));
        		}
        	}
        }else if(actionId.equals(CALLBACK_KEY_INSTALL_PROGRESS)){
            // The install job returns InstallFeedbackResult as a JSON string; blank output changes
            // nothing.
            String returnData =(String) closedCallBackEvent.getReturnData();
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(returnData)){
               InstallFeedbackResult feedbackResult = JSON.parseObject(returnData, InstallFeedbackResult.class);
                List<InstallSubDataResult> installSubDataResults = feedbackResult.getSubInstallResult();
                if (CollectionUtils.isNotEmpty(installSubDataResults)){
                    for (InstallSubDataResult subDataResult:installSubDataResults)
                    {
                        // Each sub result is replayed through dataPackageInstallProgress with its
                        // sub status as the row result, then finish sets the log ids, then any
                        // failure is shown. This is the same order the listener methods would be
                        // called in during a direct install.
                        dataPackageInstallProgress(subDataResult.getFileName(),subDataResult.getResult(),subDataResult.getSubStatus());
                    }
                }

                InstallFinishResult installFinishResult =feedbackResult.getInstallFinishResult();
                if (null != installFinishResult){
                    dataPackageInstallFinish(installFinishResult.getMsg(), installFinishResult.getLogPKId(), installFinishResult.getStatus(), installFinishResult.getFileNames());
                }

                InstallFailResult installFailResult = feedbackResult.getInstallFailResult();
                if (null != installFailResult){
                    dataPackageInstallFail(installFailResult.getCode(), installFailResult.getErrMsg());
                }

            }
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        // For the progressbarap bar, each event sets progress 0 and writes "0%" into the tips
        // label; events from other bars are ignored.
        ProgressBar progressBar = (ProgressBar)progressEvent.getSource();
        if (progressBar.getKey().equals(CONTROL_PROGRESS))
        {
            int progress=0;
            progressEvent.setProgress(progress);
            Label label = this.getView().getControl(CONTROL_PROGRESS_TIPS);
            label.setText(progress+"%");
        }
    }
    /**
     * version 去除最后一位
     */
    private String removeLastVersion(String version){
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(version)){
            String [] split = version.split("\\.");
            if(split.length == 4){
                version = String.join(".",Arrays.copyOf(split,split.length-1));
            }
        }
        return version;
    }
}
