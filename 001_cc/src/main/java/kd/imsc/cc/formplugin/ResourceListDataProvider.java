/*
 * Supplies list rows from a remote content service instead of the platform's own query. getData
 * turns a start offset and page size into a page index and gathers filter values through
 * getFilter, which merges the Param from the list plugin with the list's QFilters. It requests
 * that page via ResourceListProxy and copies each returned record into a new row of the list's own
 * row type, marking whether the current user has favourited it. getBillDataCount asks the same
 * service for the total under the same filter map. On a query failure it shows a notification,
 * sets the page-cache flag that makes the list plugin show its no-data panel, and returns the
 * untouched base collection.
 */
package kd.imsc.cc.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.resource.ResourceListProxy;
import kd.imsc.cc.business.utils.ResourceInfoUtil;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentInfoModel;
import kd.imsc.cc.common.model.ContentListModel;
import kd.imsc.cc.formplugin.helper.CollectHelper;

public class ResourceListDataProvider extends ListDataProvider {
	private static final Log logger = LogFactory.getLog(ResourceListDataProvider.class);
	/**
	 * Filter values from the list plugin. When this is null, getFilter falls back to empty strings
	 * for the five type numbers and for the collect and scheme filters.
	 */
	Param myParam = null;
	/**
	 * Keys of the map built by getFilter; getRealCount reads the same entries by their literal
	 * names.
	 */
	private static final String INDUSTRY_KEY = "typeNum1";
	private static final String DOMAIN_KEY = "typeNum2";
	private static final String THEME_KEY = "typeNum3";
	private static final String SUPPORT_LANG_KEY = "typeNum4";
	private static final String COUNTRY_KEY = "typeNum5";
	private static final String FILTER_KEY = "filterKey";
	private IFormView formView;

	/**
	 * The five type numbers default to empty strings, while the collect and scheme filters stay
	 * null until set.
	 */
	public static class Param {
		String industryNum = "";
		String domainNum = "";
		String themeNum = "";
		String supportLangNum = "";
		String countryNum = "";
		String collectFilterStr;
		String schemeFilter;

		public String getSchemeFilter() {
			return schemeFilter;
		}

		public void setSchemeFilter(String schemeFilter) {
			this.schemeFilter = schemeFilter;
		}

		public String getCollectFilter() {
			return collectFilterStr;
		}

		public void setCollectFilter(String collectFilter) {
			this.collectFilterStr = collectFilter;
		}

		public void setIndustry(String industryNum) {
			this.industryNum = industryNum;
		}

		public String getIndustryNum() {
			return industryNum;
		}

		public void setDomain(String domainNum) {
			this.domainNum = domainNum;
		}

		public String getDomainNum() {
			return domainNum;
		}

		public void setThemeNum(String themeNum) {
			this.themeNum = themeNum;
		}

		public String getThemeNum() {
			return themeNum;
		}

		public String getSupportLangNum() {
			return supportLangNum;
		}

		public void setSupportLang(String supportLangNum) {
			this.supportLangNum = supportLangNum;
		}

		public String getCountryNum() {
			return countryNum;
		}

		public void setCountry(String countryNum) {
			this.countryNum = countryNum;
		}
	}

	public ResourceListDataProvider(Param param, IFormView view) {
		myParam = param;
		formView = view;
	}

	// start 起始行，limit 每页数目
	@Override
	public DynamicObjectCollection getData(int start, int limit) {
		// New rows are created with this collection's type. The same collection, left as it is, is
		// returned as the fallback when the query is skipped or fails.
		DynamicObjectCollection rowsOldData = super.getData(0, 0);
		try {
			// Offsets map to zero-based pages: start 40 with limit 20 gives page 2. A limit of
			// zero throws ArithmeticException here, and the generic catch turns it into the
			// generic error notice.
			int pageIndex = start / limit;
			// 获取所有查询参数信息
			Map<String, String> map = getFilter();
			String industry = map.get(INDUSTRY_KEY);
			String domainKey = map.get(DOMAIN_KEY);
			String theme = map.get(THEME_KEY);
			String supportLang = map.get(SUPPORT_LANG_KEY);
			String country = map.get(COUNTRY_KEY);
			String filterKey = map.get(FILTER_KEY);
			String collectFilter = map.get("collectFilter");
			String schemeFilterStr = map.get("schemeFilter");

			// An empty JSON list as the collect filter returns no rows without calling the
			// service.
			if (collectFilter != null && collectFilter.equals("[]")) {
				return rowsOldData;
			}
			ContentListModel resourceListData = ResourceListProxy.getResourceListFromGcp(pageIndex, limit, industry,
					domainKey, theme, supportLang, country, filterKey, collectFilter, schemeFilterStr);
			// A missing response or a missing list also returns the base collection, but without
			// the error flag or any notification.
			if (resourceListData == null || resourceListData.getCloudList() == null) {
				return rowsOldData;
			}
			DynamicObjectCollection rowsNewData = new DynamicObjectCollection(rowsOldData.getDynamicObjectType(), null);
			List<ContentInfoModel> rowArr = resourceListData.getCloudList();
			for (ContentInfoModel row : rowArr) {
				// Each remote record becomes a row of the list's own type, so the list's columns
				// bind to the keys set below.
				DynamicObject newDataRow = new DynamicObject(rowsOldData.getDynamicObjectType());
				newDataRow.set("id", row.getContentId());
				newDataRow.set("name", row.getPkgName());// 名称
				newDataRow.set("billno", row.getPkgNumber());// 编码
				String content = row.getPkgSummery();
				// A non-empty summary gets a trailing CRLF; a null or empty summary is stored as
				// is.
				if (!StringUtils.isEmpty(content)) {
					content = content + "\r\n";
				}
				// 内容包简介
				newDataRow.set("brief", content);
				// 综合评分
				newDataRow.set("re_score", row.getGrade());
				String adaIndustry = row.getAdaindustry() == null ? "" : row.getAdaindustry();
				// Industry and classification are cut to their first six characters, so an
				// eight-character value keeps characters one to six. Null becomes an empty string.
				if (StringUtils.isNotEmpty(adaIndustry) && adaIndustry.length() > 6) {
					adaIndustry = adaIndustry.substring(0, 6);
				}
				// 行业
				newDataRow.set("industry", adaIndustry);
				// 领域
				Object domain = ResourceInfoUtil.getDomainFromList(row.getDomain());
				// The domain column holds whatever ResourceInfoUtil.getDomainFromList derives from
				// the record's domain value.
				newDataRow.set("domain", domain);
				String classification = row.getClassification() == null ? "" : row.getClassification();
				if (StringUtils.isNotEmpty(classification) && classification.length() > 6) {
					classification = classification.substring(0, 6);
				}
				// 类型
				newDataRow.set("typename", classification);
				// 制作团队
				newDataRow.set("create_org", row.getCreateTeam());

				// 设置收藏状态
				newDataRow.set("collectstatus",
						CollectHelper.isCollect(row.getPkgNumber(), RequestContext.get().getCurrUserId()) ? "collect" : "uncollect");
				// Rows fetched with any non-empty collect filter are tagged collecttab.
				if (StringUtils.isNotEmpty(collectFilter)) {
					newDataRow.set("tabtype", "collecttab");
				}
				rowsNewData.add(newDataRow);
			}
			return rowsNewData;
		} catch (KdXkIprmException e) {
			logger.error("云内容列表查询|获取云内容列表数据异常", e);
			formView.showErrorNotification(e.getMessage());
			// 查询异常时展示无数据面板
			formView.getPageCache().put("isVisibleNoDataFlex", "true");
			return rowsOldData;
		} catch (Exception e) {
			logger.error("云内容列表查询|获取云内容列表数据异常", e);
			formView.showErrorNotification(ResManager.loadKDString("云内容和应用列表查询异常，请稍后再试。", "ResourceListDataProvider_0", "imsc-iprm-formplugin", new Object[0]));
			// 查询异常时展示无数据面板
			formView.getPageCache().put("isVisibleNoDataFlex", "true");
			return rowsOldData;
		}
	}

	/**
	 * Asks the service for the total under the same filter map that getData sends, without a page
	 * index or size. Unlike getData, it has no try block and no empty-collect-filter shortcut.
	 */
	public int getRealCount() {
		Map<String, String> map = getFilter();
		String industry = map.get("typeNum1");
		String domain = map.get("typeNum2");
		String theme = map.get("typeNum3");
		String supportLang = map.get("typeNum4");
		String country = map.get("typeNum5");
		String collectFilter = map.get("collectFilter");
		String schemeFilter = map.get("schemeFilter");
		String filterKey = map.get("filterKey");
		return ResourceListProxy.getResourceCountFromGcp(industry, domain, theme, supportLang, country,
				filterKey, collectFilter, schemeFilter);
	}

	/**
	 * The list's total count comes from the remote service rather than from the base provider.
	 */
	public int getBillDataCount() {
		return getRealCount();
	}

	/**
	 * Starts from the Param values. Any list QFilter on rtype.number, itype.number or ttype.number
	 * with a non-null origin value then overrides industry, domain or theme, and a later match
	 * wins over an earlier one.
	 */
	Map<String, String> getFilter() {
		String industry = "";
		String domain = "";
		String theme = "";
		String supportLang = "";
		String country = "";
		String contentNumberStr = "";
		String schemeFilterStr = "";
		if (myParam != null) {
			industry = myParam.getIndustryNum();
			domain = myParam.getDomainNum();
			theme = myParam.getThemeNum();
			supportLang = myParam.getSupportLangNum();
			country = myParam.getCountryNum();
			contentNumberStr = myParam.getCollectFilter();
			schemeFilterStr = myParam.getSchemeFilter();

		}
		List<QFilter> qFilters = this.getQFilters();
		for (QFilter qFilter : qFilters) {
			Object qFilterValue = qFilter.getOriginValue();
			if (qFilterValue != null) {
				if (qFilter.getProperty().equals("rtype.number")) {
					industry = qFilterValue.toString();
				}
				if (qFilter.getProperty().equals("itype.number")) {
					domain = qFilterValue.toString();
				}
				if (qFilter.getProperty().equals("ttype.number")) {
					theme = qFilterValue.toString();
				}
			}
		}
		String filterKey = "";
		// The keyword comes from the first QFilter only and is the text after the last #, so
		// "billno#abc" gives "abc". A value of just # splits into an empty array, hence the length
		// check.
		if (qFilters.size() > 0) {
			Object value = qFilters.get(0).getValue();
			// 快速过滤值形如 字段#关键字，取#后的部分作为关键字
			if (value != null && !StringUtils.isEmpty(value.toString()) && value.toString().contains("#")) {
				String[] strings = value.toString().split("#");
				if (strings.length > 0) {
					filterKey = strings[strings.length - 1];
					// For a single-field business object search, a keyword equal to the business
					// name cached by filterContainerInit is replaced with the cached business
					// number.
					if (value.toString().contains("businessobjecttype") && !value.toString().contains(",")) {
						String businessNumber = formView.getPageCache().get("cache_key_business_number");
						String businessName = formView.getPageCache().get("cache_key_business_name");
						// 绑定了应用场景查询
						if (StringUtils.isNotEmpty(businessNumber) && filterKey.equals(businessName)) {
							filterKey = businessNumber;
						}
					}
				}
			}
		}
		// The collectFilter and schemeFilter entries carry the Param values untouched; without a
		// Param they are empty strings.
		Map<String, String> map = new HashMap<>(8);
		map.put(INDUSTRY_KEY, industry);
		map.put(DOMAIN_KEY, domain);
		map.put(THEME_KEY, theme);
		map.put(SUPPORT_LANG_KEY, supportLang);
		map.put(COUNTRY_KEY, country);
		map.put("collectFilter", contentNumberStr);
		map.put(FILTER_KEY, filterKey);
		map.put("schemeFilter", schemeFilterStr);
		return map;
	}

}
