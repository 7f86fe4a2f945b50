/*
 * Drives a list page whose rows come from a remote content service rather than from the list's own
 * table. Each time the list builds its data source, beforeCreateListDataProvider hands a new
 * ResourceListDataProvider the serialized filters that filterContainerSearchClick last stored in
 * the page cache. Before storing them, filterContainerSearchClick rewrites the local id-based
 * filters into the number-based fields the remote query uses. The page cache also holds the
 * one-time classification-update flag, a bill-number-to-name entry per packaged row, and the bound
 * business object number and name, which the provider reads back. Row clicks favourite a row,
 * start unfavouriting it (finished in confirmCallBack when a cancelcollect box is answered Yes),
 * or open its detail form in a new tab.
 */
package kd.imsc.cc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.helper.NewResourceHelper;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.formplugin.helper.CollectHelper;

public class NewResourceListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(NewResourceListPlugin.class);
	/**
	 * Page-cache key for a JSON map whose filters entry is a JSON list of serialized QFilters.
	 * filterContainerSearchClick writes it and getCustomFilters reads it.
	 */
	private static final String CACHE_KEY_CUSTOMFILTERS = "cache_key_customfilters";
	/**
	 * Page-cache key for the JSON boolean that limits ResourceListProxy.updateResourceClassify to
	 * one call per page.
	 */
	private static final String CACHE_KEY_IFHAVEUPDATETYPE = "cache_key_ifhaveupdatetype";
	/**
	 * Close-callback id that openForm sets; closedCallBack reacts only to this id.
	 */
	private static final String CALLBACK_BILLINFO_RESOURCE = "callback_billinfo_resource";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("collect", "cancelcollect","cardop","carddetail");
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// 内容包分类更新，每个页面只执行一次
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Runs only when the page was opened with a billFormId custom parameter and the cached
		// flag is still absent or false. The flag is written before the call, so a failing update
		// is only logged and is not retried when the provider is rebuilt.
		if (formShowParameter != null && formShowParameter.getCustomParam("billFormId") != null && !getIfHaveUpdateType()) {
			this.getPageCache().put(CACHE_KEY_IFHAVEUPDATETYPE, SerializationUtils.toJsonString(true));
			try {
				ResourceListProxy.updateResourceClassify();
			} catch (Exception exc) {
				logger.error("更新内容包分类异常", exc);
			}
		}

		// 获取自定义过滤条件及构建真正的查询条件
		Map<String, String> filterData = this.getCustomFilters();
		// If no search has stored filters yet, getCustomFilters returns an empty map and the
		// provider receives an empty scheme filter string.
		String schemeFilter = filterData.getOrDefault("filters", "");
		ResourceListDataProvider.Param param = new ResourceListDataProvider.Param();
		param.setSchemeFilter(schemeFilter);
		// A new provider is built on every call, so it carries whatever filters the most recent
		// search click cached.
		args.setListDataProvider(new ResourceListDataProvider(param, this.getView()));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(Boolean.FALSE, "tabap");
		// 查询异常时展示无数据面板
		String isVisibleNoDataFlex = this.getView().getPageCache().get("isVisibleNoDataFlex");
		// The no-data panel and the list are shown only one at a time. The choice follows the flag
		// ResourceListDataProvider writes when its query throws, and any value other than "true"
		// shows the list.
		this.getView().setVisible("true".equals(isVisibleNoDataFlex), "nodataflex");
		this.getView().setVisible(!"true".equals(isVisibleNoDataFlex), "billlistap");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		BillList billList = this.getControl("billlistap");
		
		// Every click key, including cardop and carddetail, reads the bill number of the currently
		// selected row, and an empty one (no row selected) is stopped here.
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		String billNo = currentSelectedRowInfo == null ? null : currentSelectedRowInfo.getBillNo();
		if (StringUtils.isEmpty(billNo)) {
			this.getView().showTipNotification(ResManager.loadKDString("没有获取到云内容编码，请提交评价反馈或稍后再试。","NewResourceListPlugin_0","imsc-cc",new Object[0]));
			return;
		}
		switch (key) {
		case "collect":
			CollectHelper.collectClick(billNo, "cc_resourcenew", this.getView());
			break;
		case "cancelcollect":
			CollectHelper.cancelCollectClick(billNo, "cc_resourcenew", this.getView(), this.getPluginName());
			break;
		// Handles cardop and carddetail. Both open the same detail form.
		default:
			openForm(billNo, "cc_resourcenew", "");
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the cancelcollect message box answered Yes is handled. Its custom value must be a
		// JSON object with a contentNumber entry, and passing false to CollectHelper.collect
		// removes that favourite for the current user.
		if ("cancelcollect".equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				String params = messageBoxClosedEvent.getCustomVaule();
				Map<String, String> map = SerializationUtils.fromJsonString(params, Map.class);
				boolean isSuccess = CollectHelper.collect(map.get("contentNumber"), RequestContext.get().getCurrUserId(), false);
				if (isSuccess) {
					this.getView().showSuccessNotification(ResManager.loadKDString("取消收藏成功。","NewResourceListPlugin_1","imsc-cc",new Object[0]));
				}
				// The list refreshes whether or not the removal succeeded, so the collectstatus
				// column is recomputed either way; only the success notice depends on the result.
				this.getView().invokeOperation("refresh");
			} 
		}
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		DynamicObject data = e.getRowData();
		// Caches each packaged row's name under its bill number; a repeated bill number overwrites
		// the earlier name.
		this.getPageCache().put(data.getString("billno"), data.getString("name"));
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Any non-empty data returned by the detail form opened through openForm is shown as an
		// error text; null or empty return data is ignored.
		if (closedCallBackEvent.getActionId().equals(CALLBACK_BILLINFO_RESOURCE)
				&& closedCallBackEvent.getReturnData() != null
				&& !StringUtils.isEmpty(closedCallBackEvent.getReturnData().toString())) {
			this.getView().showErrorNotification(closedCallBackEvent.getReturnData().toString());
		}
	}
	
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// 普通文字快速过滤条件
		List<QFilter> fastFilters = args.getFastQFilters();
		Map<String, Object> filterData = new HashMap<>(2);
		// 普通下拉筛选高级过滤条件
		List<QFilter> qFilters = args.getFilterParameter().getQFilters();
		// Each advanced filter is rewritten in place, because the remote query expects dictionary
		// numbers under its own field names. For example, rtype.id in (ids) becomes
		// adaindustry.number in (the numbers of those cc_res_rtype rows). Plain text fields are
		// only renamed, and unknown properties pass through unchanged.
		for (QFilter qFilter : qFilters) { 
			String property = qFilter.getProperty();
			switch (property) {
			case "rtype.id":
				// If none of the ids match a dictionary row, the filter value becomes an empty
				// list.
				DynamicObjectCollection query = QueryServiceHelper.query("cc_res_rtype", "id,number", new QFilter[] { new QFilter("id", "in", qFilter.getValue())});
				qFilter.__setProperty("adaindustry.number");
				qFilter.__setCP("in");
				qFilter.__setValue(query.stream().map(y -> y.get("number")).collect(Collectors.toList()));
				break;
			case "itype.id":
			case "domain2.fbasedataid.id":
				query = QueryServiceHelper.query("cc_res_itype", "id,number", new QFilter[] { new QFilter("id", "in", qFilter.getValue())});
				qFilter.__setProperty("domain.number");
				qFilter.__setCP("in");
				qFilter.__setValue(query.stream().map(y -> y.get("number")).collect(Collectors.toList()));
				break;
			case "ttype.id":
				query = QueryServiceHelper.query("cc_res_ttype", "id,number", new QFilter[] { new QFilter("id", "in", qFilter.getValue())});
				qFilter.__setProperty("classification.number");
				qFilter.__setCP("in");
				qFilter.__setValue(query.stream().map(y -> y.get("number")).collect(Collectors.toList()));
				break;
			case "supportlangtype.id":
			case "supportlang2.fbasedataid.id":
				query = QueryServiceHelper.query("cc_res_supportlang", "id,number", new QFilter[] { new QFilter("id", "in", qFilter.getValue())});
				qFilter.__setProperty("supportlang.number");
				qFilter.__setCP("in");
				qFilter.__setValue(query.stream().map(y -> y.get("number")).collect(Collectors.toList()));
				break;
			case "countrytype.id":
			case "country2.fbasedataid.id":
				query = QueryServiceHelper.query("cc_res_country", "id,number", new QFilter[] { new QFilter("id", "in", qFilter.getValue())});
				qFilter.__setProperty("country.number");
				qFilter.__setCP("in");
				qFilter.__setValue(query.stream().map(y -> y.get("number")).collect(Collectors.toList()));
				break;
			case "billno":
				qFilter.__setProperty("number");
				break;
			case "brief":
				qFilter.__setProperty("intro");
				break;
			case "entryentity.businessobjecttype":
				qFilter.__setProperty("businessobject.businessobjname");
				break;
			case "resource_entry.businessobjecttype":
				qFilter.__setProperty("businessobject.businessobjname");
				break;
			default:
				break;
			}
		}

		// 模糊查询搜素框查询
		if (fastFilters != null && !fastFilters.isEmpty()) {
			// Only the first fast filter is used, and its value is expected as field names, then
			// #, then the keyword. For example, "billno,brief#abc" splits at the first # into
			// "billno,brief" and "abc", and builds number != -1 OR number = abc OR intro = abc.
			QFilter filter = fastFilters.get(0);
			String value = (String) filter.getValue();
			QFilter filterFasts = new QFilter("number", "!=", "-1");
			String[] split = value.split("#", 2);
			// A value without # yields a single part, so no fast filter is added.
			if (split.length == 2) {
				String fieldName = split[0];
				String valueStr = split[1];
				String[] fields = fieldName.split(",");
				for (String field : fields) {
					switch (field) {
					case "billno":
						field = "number";
						break;
					case "brief":
						field = "intro";
						break;
					case "entryentity.businessobjecttype":
						field = "businessobject.businessobjname";
						break;
					default:
						break;
					}
					filterFasts.or(new QFilter(field, "=", valueStr));
				}
				// The combined fast filter is appended to the same list that holds the rewritten
				// advanced filters.
				qFilters.add(filterFasts);
			}
		}

		// All filters are serialized to strings here; beforeCreateListDataProvider later passes
		// this text to the provider as its scheme filter.
		List<String> qFilterList = qFilters.stream().map(QFilter::toSerializedString).collect(Collectors.toList());
		filterData.put("filters", JSON.toJSONString(qFilterList));
		this.getPageCache().put(CACHE_KEY_CUSTOMFILTERS, JSON.toJSONString(filterData));
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		
		// Runs only until a business number is cached. The businessNumber and businessName custom
		// parameters must both be non-empty. In that case the businessobjecttype column defaults
		// to the name, and both values are cached for ResourceListDataProvider.getFilter, which
		// maps that name back to the number.
		String businessNumber = this.getPageCache().get("cache_key_business_number");
		if (StringUtils.isEmpty(businessNumber)) {
			businessNumber = (String) this.getView().getFormShowParameter().getCustomParam("businessNumber");
			String businessName = (String) this.getView().getFormShowParameter().getCustomParam("businessName");
			if (StringUtils.isNotEmpty(businessNumber) && StringUtils.isNotEmpty(businessName)) {
				FilterColumn column = args.getFilterColumn("businessobjecttype");
				column.setDefaultValue(businessName);
				this.getPageCache().put("cache_key_business_number", businessNumber);
				this.getPageCache().put("cache_key_business_name", businessName);
			}
		}
	}

	protected void openForm(String billNo, String formId, String type) {
		Map<String, Object> customParam = new HashMap<>(2);
		// The row's bill number is converted through NewResourceHelper before it becomes the
		// billno custom parameter.
		billNo = NewResourceHelper.getBillNoByBillNo(billNo);
		customParam.put("billno", billNo);
		// The call from click passes an empty tab type.
		customParam.put("tabSelectType", type);
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(formId);
		billShowParameter.setCustomParams(customParam);

		// Any form id other than cc_resourcenew gets the alternative caption.
		if (formId.equals("cc_resourcenew")) {
			billShowParameter.setCaption(ResManager.loadKDString("云内容", "NewResourceListPlugin_2","imsc-cc",new Object[0]));
		}else {
			billShowParameter.setCaption(ResManager.loadKDString("我的内容", "NewResourceListPlugin_3","imsc-cc",new Object[0]));
		}
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		billShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_BILLINFO_RESOURCE));
		this.getView().showForm(billShowParameter);
	}

	/**
	 * Returns an empty map when nothing is cached; otherwise it returns the cached JSON object
	 * parsed as a map.
	 */
	protected Map<String, String> getCustomFilters() {
		  Map<String, String> value = new HashMap<>(4);
		  String content = this.getPageCache().get(CACHE_KEY_CUSTOMFILTERS);
		  if (!StringUtils.isEmpty(content)) {
			  value = JSON.parseObject(content, Map.class);
		  }
		  return value;
	  }
	
	/**
	 * Returns false until beforeCreateListDataProvider stores true, so the classification update
	 * runs on the first provider build of a page.
	 */
	private boolean getIfHaveUpdateType() {
		boolean value = false;
		String content = this.getPageCache().get(CACHE_KEY_IFHAVEUPDATETYPE);
		if (!StringUtils.isEmpty(content)) {
			value = SerializationUtils.fromJsonString(content, Boolean.class);
		}
		return value;
	}
}
