/*
 * Drives a tabbed personal content list whose active tab key is kept in the page cache under
 * "tabSelectType" and read by list loading, row clicks and closing. On creation the tab comes from
 * the user's cc_mycontent_record, defaulting to "collecttab", and an open parameter with the same
 * key overrides it. On close the cached key is written back to that record, so the next visit
 * reopens the same tab. Only on "collecttab" is the list data provider replaced, limiting rows to
 * the contents the user has favourited in cc_pack_record. Row buttons hand the selected bill
 * number to CollectHelper or open the content, and the upload dialog triggers a refresh when it
 * returns data.
 */
package kd.imsc.cc.formplugin.mycontent;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.cc.formplugin.NewResourceListPlugin;
import kd.imsc.cc.formplugin.ResourceListDataProvider;
import kd.imsc.cc.formplugin.helper.CollectHelper;

public class MyContentListPlugin extends NewResourceListPlugin implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(MyContentListPlugin.class);

    /**
     * Used both as the page cache key and as the custom open parameter naming the tab to activate.
     */
    private static final String TAB_SELECT_TYPE_CACHE = "tabSelectType";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registered here so tabSelected runs whenever the user switches tabs.
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject contentRecord = getCurrentUserRecord();
        // Default when the user has no stored record yet.
        String type = "collecttab";
        if (contentRecord != null){
            type = contentRecord.getString("type");
        }

        logger.info("用户：{} 进入我的内容的页签类型为 {}", UserServiceHelper.getCurrentUserId(), type);

        Tab tab = getView().getControl("tabap");
        // 打开参数中指定了页签时，优先激活该页签
        String typeParam = (String) getView().getFormShowParameter().getCustomParam(TAB_SELECT_TYPE_CACHE);

        if (StringUtils.isNotEmpty(typeParam)){
            type = typeParam;
        }

        // Cached before activation so later handlers read the same key that is shown.
        getView().getPageCache().put(TAB_SELECT_TYPE_CACHE,type);
        tab.activeTab(type);
        this.setButtonVisible(type);
    }

    /**
     * Loads the user's stored tab record, requiring a non-null type; null means none was found,
     * which callers treat as a first visit.
     */
    private DynamicObject getCurrentUserRecord() {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter typeFilter = new QFilter("user", "=", currentUserId)
                .and(new QFilter("type", "is not null", "-1"));

        // 查询当前用户记录的类型
        return BusinessDataServiceHelper.loadSingle("cc_mycontent_record", "id,type,user", typeFilter.toArray());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String type = getView().getPageCache().get(TAB_SELECT_TYPE_CACHE);

        // Reuses the record found for the user, otherwise creates one bound to the current user
        // before the type is set.
        DynamicObject packRecord = getCurrentUserRecord();
        if (packRecord == null){
            packRecord = BusinessDataServiceHelper.newDynamicObject("cc_mycontent_record");
            packRecord.set("user", UserServiceHelper.getCurrentUserId());
        }

        packRecord.set("type", type);
        SaveServiceHelper.saveOperate("cc_mycontent_record", new DynamicObject[] { packRecord }, OperateOption.create());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // For any tab other than "collecttab" args is left untouched and the default provider
        // stays.
        String type = getView().getPageCache().get(TAB_SELECT_TYPE_CACHE);
        if ("collecttab".equals(type)){
            long currentUserId = UserServiceHelper.getCurrentUserId();
            QFilter typeFilter = new QFilter("user", "=",currentUserId).and(new QFilter("type","=","collect"));
            // Content numbers of the user's favourites; blank ones are dropped, so records with
            // "X" and "" yield ["X"].
            DynamicObjectCollection packRecordList = QueryServiceHelper.query("cc_pack_record","id,contentinfo", typeFilter.toArray());

            List<String> contentNumberList = packRecordList.stream().map(record -> record.getString("contentinfo"))
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());

            // The scheme's "filters" entry, or an empty string when absent, is passed to the
            // provider alongside the JSON list of content numbers.
            Map<String, String> filterData = getCustomFilters();
            String schemeFilter = filterData.getOrDefault("filters", "");
            ResourceListDataProvider.Param param = new ResourceListDataProvider.Param();
            param.setCollectFilter(JSON.toJSONString(contentNumberList));
            param.setSchemeFilter(schemeFilter);

            args.setListDataProvider(new ResourceListDataProvider(param, getView()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after each data binding: the no-data panel is hidden and the tab container shown.
        getView().setVisible(Boolean.FALSE, "nodataflex");
        getView().setVisible(Boolean.TRUE,"tabap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        // "refresh" is also invoked by CollectHelper and by closedCallBack; the selection is
        // cleared before the list reloads.
        if (StringUtils.equals("refresh", key)) {
            BillList billList = getControl("billlistap");
            if (billList != null) {
                billList.clearSelection();
                billList.refresh();
            }
        } else if (StringUtils.equals("upload", key)) {
            // Opens the upload form modally; its close is routed to closedCallBack with id
            // "packUploadClose".
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("cc_packageupload");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "packUploadClose"));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("packUploadClose".equals(actionId)){
            Object returnData = event.getReturnData();
            // PackUploadFormPlugin returns "success" only after a passed check, so closing the
            // dialog without uploading leaves returnData null and skips the refresh.
            if (returnData != null){
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        BillList billList = getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The bill number is the content number of every key; an empty one (no row selected) is
        // refused before any of them runs.
        String billNo = currentSelectedRowInfo == null ? null : currentSelectedRowInfo.getBillNo();
        if (StringUtils.isEmpty(billNo)) {
            getView().showTipNotification(ResManager.loadKDString("没有获取到云内容编码，请提交评价反馈或稍后再试。","MyContentListPlugin_0","imsc-cc"));
            return;
        }
        // collect and cancelcollect go to CollectHelper with form id cc_mycontent for the
        // permission check; any other key opens the selected content using the cached tab type.
        switch (key) {
            case "collect":
                CollectHelper.collectClick(billNo,"cc_mycontent",this.getView());
                break;
            case "cancelcollect":
                CollectHelper.cancelCollectClick(billNo,"cc_mycontent",this.getView(),this.getPluginName());
                break;
            default:
                String type = getView().getPageCache().get(TAB_SELECT_TYPE_CACHE);
                logger.info("列表打开我的内容 {},类型为 {}", billNo, type);
                this.openForm(billNo, "cc_mycontent", type);
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        this.setButtonVisible(tabKey);
        // 缓存当前页签，加载列表数据和打开内容时按页签类型处理
        getView().getPageCache().put(TAB_SELECT_TYPE_CACHE, tabKey);
        // The labels and card panel are shown only on the favourites tab and hidden on every
        // other.
        if ("collecttab".equals(tabKey)){
            getView().setVisible(Boolean.TRUE,"labelap3", "labelap","cardflexpanelap41");
        }else {
            getView().setVisible(Boolean.FALSE,"labelap3", "labelap","cardflexpanelap41");
        }
        // Called after the cache is written, so a list reload started here reads the new tab key.
        getView().updateView("billlistap");
    }

    /**
     * Upload and delete are hidden on "collecttab"; for any other key both are visible.
     */
    private void setButtonVisible(String tabKey){
        getView().setVisible(!StringUtils.equals(tabKey, "collecttab"), "upload", "delete");
    }

}
