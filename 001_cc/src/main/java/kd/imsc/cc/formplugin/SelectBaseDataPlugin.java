/*
 * Shows one entry row per entry of a replacement map passed in by the opening form, lets the user
 * pick a base data record for each row, and hands the updated map back. The map arrives as a JSON
 * string in the form_key_replace_map custom parameter and is kept in the page cache as JSON
 * between events. The selectbasedata row operation records the chosen row index in the cache and
 * opens a modal single-select list of that row's entity. The close callback writes the picked id,
 * name and number into both the row and the cached map. Clicking OK returns the cached map to the
 * parent and closes the view.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;

/**
 * 选基础资料表单插件。
 *
 */
public class SelectBaseDataPlugin extends AbstractFormPlugin {

    private static final String CONTROL_ENTRYENTITY = "entryentity";

    /**
     * Entry fields: the map key, its label, the entity form id to pick from, and the current
     * pick's id, name and number.
     */
    private static final String ENTRY_FIELD1_OBJECTNAME = "objectname";
    private static final String ENTRY_FIELD1_OBJECT_KEY = "object_key";
    private static final String ENTRY_FIELD1_OBJECTFORMID = "objectformid";

    private static final String ENTRY_FIELD1_SELECTEDID = "selectedid";
    private static final String ENTRY_FIELD1_SELECTEDNAME = "selectedname";
    private static final String ENTRY_FIELD1_SELECTEDNUMBER = "selectednumber";

    /**
     * Entity form id whose rows have the select operation hidden in the grid.
     */
    private static final String ENTITY_BOS_USER = "bos_user";

    /**
     * 回调key - 基础资料选用
     */
    private static final String CALLBACK_KEY_SELECTBASEDATA = "callback_key_selectbasedata";

    /**
     * 缓存key - 记住当前选用基础资料的分录行号
     */
    private static final String CACHE_KEY_INDEX = "cache_key_index";

    /**
     * 缓存key - 数据映射
     **/
    private static final String CACHE_KEY_DATAMAP = "cache_key_datamap";

    /**
     * 按钮key
     */
    private static final String BTN_OK = "btnok";
    /**
     * Registered for clicks, but click only acts on BTN_OK.
     */
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Custom parameter key under which the opener passes the replacement map as a JSON string.
     */
    public static final String FORM_KEY_REPLACE_MAP = "form_key_replace_map";


    /**
     * Returns the entry row index saved by the selectbasedata operation, or -1 if none has been
     * saved, which makes the close callback skip its writes.
     */
    private int getIndex() {
        int value = -1;

        String content = this.getPageCache().get(CACHE_KEY_INDEX);
        if (!StringUtils.isBlank(content)) {
            value = SerializationUtils.fromJsonString(content, Integer.class);
        }
        return value;
    }

    /**
     * 返回数据map
     */
    private Map<String, JSONObject> getDataMap() {
        // Null when nothing is cached, which happens when the opener's map was empty; OK then
        // returns null to the parent.
        Map<String, JSONObject> value = null;

        String content = this.getPageCache().get(CACHE_KEY_DATAMAP);
        if (!StringUtils.isBlank(content)) {
            value = DataPackageModifyConfig.parseReplaceRegMap(content);
        }
        return value;
    }

    /**
     * 设置数据映射
     */
    private void setDataMap(Object value) {
        // Stores the whole map as JSON and replaces any earlier copy, so callers rewrite it after
        // each change.
        this.getPageCache().put(CACHE_KEY_DATAMAP, SerializationUtils.toJsonString(value));
    }


    private static final String CONTROL_ROW_OPERATIONCOLUMNAP = "operationcolumnap1";

    private static final String OPERATION_KEY_SELECTBASEDATA = "selectbasedata";

    @Override
    public void initialize() {
        //添加分录列表数据打包监听器
        EntryGrid entryGrid = getControl(CONTROL_ENTRYENTITY);
        // The listener runs as grid rows are packaged for the client, so visibility is decided row
        // by row.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn
                    && CONTROL_ROW_OPERATIONCOLUMNAP.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {

                //获取当前行的实体表单ID
                String formId = pkEvent.getRowData().get("objectformid").toString();

                //当前的绑定数据
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();

                for (OperationColItem operationColItem : operationColItems) {
                    if (OPERATION_KEY_SELECTBASEDATA.equalsIgnoreCase(operationColItem.getOperationKey())) {
                        // Hides the select button on rows whose target entity is bos_user and
                        // shows it on every other row; the loop stops at the first matching item.
                        operationColItem.setVisible(!formId.equals(ENTITY_BOS_USER));
                        break;
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        //初始化界面信息
        DynamicObjectCollection entityRows = (DynamicObjectCollection) this.getModel().getValue(CONTROL_ENTRYENTITY);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String content = formShowParameter.getCustomParam(FORM_KEY_REPLACE_MAP).toString();

        Map<String, JSONObject> replaceRegMap = null;
        if (!StringUtils.isBlank(content)) {
            replaceRegMap = DataPackageModifyConfig.parseReplaceRegMap(content);
        }
        // Each map entry becomes one row. For key k with display_name Org the label reads Org(k),
        // and the selected fields are prefilled from new_data, new_data_chn and new_data_number.
        if (replaceRegMap != null && replaceRegMap.size() > 0) {
            for (Map.Entry<String, JSONObject> entry : replaceRegMap.entrySet()) {
                DynamicObject objRow = entityRows.addNew();
                objRow.set(ENTRY_FIELD1_OBJECT_KEY, entry.getKey());
                objRow.set(ENTRY_FIELD1_OBJECTNAME, String.format("%s(%s)", entry.getValue().get("display_name"), entry.getKey()));
                objRow.set(ENTRY_FIELD1_OBJECTFORMID, entry.getValue().get("target_formId"));
                objRow.set(ENTRY_FIELD1_SELECTEDID, entry.getValue().get("new_data"));
                objRow.set(ENTRY_FIELD1_SELECTEDNAME, entry.getValue().get("new_data_chn"));
                objRow.set(ENTRY_FIELD1_SELECTEDNUMBER, entry.getValue().get("new_data_number"));
            }
            //保存到缓存中
            setDataMap(replaceRegMap);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        if (formOperate.getOperateKey().equals(OPERATION_KEY_SELECTBASEDATA)) {
            //首先获取当前的行索引信息
            EntryGrid entryGrid = getControl(CONTROL_ENTRYENTITY);
            int[] rows = entryGrid.getSelectRows();
            // With no row selected, the error is shown and nothing opens; the operation itself is
            // not cancelled.
            if (rows.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("未选中行", "SelectBaseDataPlugin_0", "imsc-iprm-formplugin", new Object[0]));
                return;
            }
            //记住当前行索引信息
            int index = rows[0];
            // Only the first selected row is used. Its index is cached because the close callback
            // runs in a later event and has no other way to know the row.
            this.getPageCache().put(CACHE_KEY_INDEX, SerializationUtils.toJsonString(index));

            String entityNumber = this.getModel().getValue(ENTRY_FIELD1_OBJECTFORMID, index).toString();

            //打开基础资料面板
            ListShowParameter listShowParameter = new ListShowParameter();
            FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entityNumber);
            // If no list form is configured for the entity, the operation returns without any
            // message.
            if (listFormConfig == null) {
                return;
            }
            listShowParameter.setFormId(listFormConfig.getF7ListFormId());
            listShowParameter.setBillFormId(entityNumber);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("580");
            inlineStyleCss.setWidth("960");
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // Single selection with lookup, so the callback reads only the first returned row.
            listShowParameter.setMultiSelect(false);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setF7ClickByFilter(true);

            // The action id lets closedCallBack tell this list's result apart from other
            // callbacks.
            CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_KEY_SELECTBASEDATA);
            listShowParameter.setCloseCallBack(closeCallBack);
            //打开基础资料列表选择页面
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (closedCallBackEvent.getActionId().equals(CALLBACK_KEY_SELECTBASEDATA)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null or empty result leaves the row and the map unchanged.
            if (returnData != null) {
                //获取选择结果
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                if (listSelectedRows.size() > 0) {
                    //获取当前选择了那一行分录
                    int index = getIndex();

                    String selectedid = listSelectedRows.get(0).getPrimaryKeyValue().toString();
                    String selectedname = listSelectedRows.get(0).getName();
                    String selectednumber = listSelectedRows.get(0).getNumber();

                    // Writes go to the row saved earlier, not to whatever row is selected now.
                    if (index >= 0) {
                        this.getModel().setValue(ENTRY_FIELD1_SELECTEDID, selectedid, index);
                        this.getModel().setValue(ENTRY_FIELD1_SELECTEDNAME, selectedname, index);
                        this.getModel().setValue(ENTRY_FIELD1_SELECTEDNUMBER, selectednumber, index);

                        //再赋值到数据映射
                        Map<String, JSONObject> replaceRegMap = getDataMap();
                        if (replaceRegMap != null) {

                            // The row's object_key finds its map entry; if the key is not in the
                            // map, setNewData does nothing for it.
                            String key = this.getModel().getValue(ENTRY_FIELD1_OBJECT_KEY, index).toString();

                            JSONObject valueMap = replaceRegMap.get(key);
                            setNewData(valueMap, "new_data", selectedid);
                            setNewData(valueMap, "new_data_chn", selectedname);
                            setNewData(valueMap, "new_data_number", selectednumber);
                        }
                        //保存到缓存中
                        setDataMap(replaceRegMap);
                    }
                }
            }
        }
    }

    /**
     * Replaces the value under key in place, so the change shows up in the map that the callback
     * saves; a null entry is ignored.
     */
    void setNewData(JSONObject valueMap, String key, Object newData) {
        if (valueMap == null) return;

        valueMap.remove(key);
        valueMap.put(key, newData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Object source = evt.getSource();
        if (source == null) {
            return;
        }
        if (source instanceof Control) {
            String controlKey = ((Control) source).getKey();
            // Only OK returns data; the parent receives the cached map with every pick made so
            // far.
            if (controlKey.equals(BTN_OK)) {

                Map<String, JSONObject> returnData = this.getDataMap();
                getView().returnDataToParent(returnData);
                getView().close();
            }
        }
    }

}
