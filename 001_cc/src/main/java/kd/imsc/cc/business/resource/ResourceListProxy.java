/*
 * Wraps calls to the remote resource service (GcpManager) and syncs local resource base data with
 * the catalogs it returns. Each remote method builds a header map, which usually carries the
 * current request language, then checks the BizOperationResult and unwraps its data. The list and
 * lookup methods throw KdXkIprmException with code 500 when a call fails and return null when the
 * data is empty. The count and download methods instead fall back to 0 or null. The two
 * synchronized update methods load local type records, save remote entries missing locally, and
 * delete local ones absent remotely. The getLoadParam variants turn package metadata into form
 * parameter maps.
 */
package kd.imsc.cc.business.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.model.ContentDetailModel;
import kd.imsc.cc.common.model.ContentListModel;

import org.apache.commons.collections.map.HashedMap;

/**
 * description: 资源管理代理类
 **/
@SuppressWarnings("ALL")
public class ResourceListProxy {
	
	/**
	 * Class-wide logger shared by all static methods. It records failed remote calls at error
	 * level and empty results at info level.
	 */
	private static Log LOGGER = LogFactory.getLog(ResourceListProxy.class);
	
	/**
	 * description 从GCP获取列表数据总数
	 *
	 * @param adaindustry     行业分类
	 * @param domain          应用领域
	 * @param classification  类型分类
	 * @param supportLang     多语言
	 * @param country         国家地区
	 * @param searchKey       搜索检查关键字
	 * @param collectFiler    是否我的收藏
	 * @param schemeFilter    是否我的方案
	 * @return 结果集
	 */
	public static int getResourceCountFromGcp(String adaindustry, String domain, String classification,
											  String supportLang, String country, String searchKey, String collectFiler,String schemeFilter) {

		// This counting call asks for page 0 with up to 1000 rows and isCount true, so the service
		// returns one row that holds totalCount instead of content rows.
		Map<String, Object> header = new HashMap<>(8);
		header.put("pageIndex", 0); //返回总数是不需要分页
		header.put("pageSize", 1000); //返回总数默认返回1000
		header.put("adaindustry", adaindustry);
		header.put("domain", domain);
		header.put("classification", classification);
		header.put("supportlang", supportLang);
		header.put("country", country);
		header.put("collectFilter", collectFiler);
		//判断是否是返回总数isCount
		header.put("isCount", true);
		header.put("search", searchKey);
		header.put("lang", RequestContext.get().getLang());
		header.put("schemeFilter", schemeFilter);

		// Every failure path below returns 0 rather than throwing, so a caller can't tell a failed
		// call from an empty result.
		BizOperationResult bizOperationResult = GcpManager.getList(header);
		if (bizOperationResult == null || !bizOperationResult.getSuccess() || bizOperationResult.getData() == null) {
			return 0;
		}

		// With isCount set, the data is read as a list whose first map carries the total.
		List<Map<String, Object>> resultData = (List<Map<String, Object>>) bizOperationResult.getData();
		if (resultData == null || resultData.isEmpty()) {
			return 0;
		}

		// Only the first row is read. Any extra rows are ignored.
		Map<String, Object> countRow = resultData.get(0);
		if (!countRow.containsKey("totalCount")) {
			return 0;
		}

		// The unboxing cast expects an Integer. A total delivered as another numeric type would
		// raise ClassCastException here.
		int totalCount = (Integer) countRow.get("totalCount");
		return totalCount;
	}
	
	/**
	 * description 从GCP获取列表数据
	 *
	 * @param pageIndex       页码
	 * @param pageSize        每页行数
	 * @param adaindustry     行业分类
	 * @param domain          应用领域
	 * @param classification  类型分类
	 * @param supportLang     多语言
	 * @param country         国家地区
	 * @param searchKey       搜索检查关键字
	 * @param collectFilter   是否收藏
	 * @param schemeFilter   是否我的方案
	 * @return 结果集
	 */
	public static ContentListModel getResourceListFromGcp(int pageIndex, int pageSize, String adaindustry, String domain, String classification,
														  String supportLang, String country, String searchKey, String collectFilter,String schemeFilter) throws KdXkIprmException {

		// The header matches getResourceCountFromGcp except for the caller's page values and
		// isCount false, so the same filters select both the page and the total.
		Map<String, Object> header = new HashMap<>(4);
		header.put("pageIndex", pageIndex);
		header.put("pageSize", pageSize);
		header.put("adaindustry", adaindustry);
		header.put("domain", domain);
		header.put("classification", classification);
		header.put("supportlang", supportLang);
		header.put("country", country);
		//判断不需要返回总数
		header.put("isCount", false);
		header.put("search", searchKey);
		header.put("lang", RequestContext.get().getLang());
		header.put("collectFilter",collectFilter);
		header.put("schemeFilter",schemeFilter);
		// A null result and success false are handled alike. Both are logged in full and turned
		// into a 500 exception carrying a localized retry message.
		BizOperationResult bizOperationResult = GcpManager.getList(header);

		// 有异常直接抛出
		if (bizOperationResult == null || !bizOperationResult.getSuccess()) {
			LOGGER.error("云内容列表查询|查询失败|{}", JSON.toJSONString(bizOperationResult));
			throw new KdXkIprmException(ResManager.loadKDString("服务升级中，请稍后再试。", "ResourceListProxy_0", "imsc-iprm-business", new Object[0]), 500);
		}

		// 异常或无数据处理
		List<Map<String, Object>> resultData = (List<Map<String, Object>>) bizOperationResult.getData();
		// An empty or missing list means no page data, so the method returns null, not an empty
		// model. Otherwise only the first element is converted to ContentListModel by a JSON round
		// trip.
		if (resultData == null || resultData.isEmpty()) {
			LOGGER.info("云内容列表查询|结果信息为空|{}", JSON.toJSONString(bizOperationResult));
			return null;
		}
		// 有数据，返回
		return JSONObject.parseObject(JSON.toJSONString(resultData.get(0)), ContentListModel.class);
	}

	/**
	 * description 根据编码查询列表数据
	 *
	 * @param number       编码
	 * @return 结果集
	 */
	public static List<String> getResourceListByNumber(String number) throws KdXkIprmException {

		// Only the number and the current language go to the remote lookup. No paging or filters
		// are sent.
		Map<String, Object> header = new HashMap<>(4);
		header.put("number", number);
		header.put("lang", RequestContext.get().getLang());
		BizOperationResult bizOperationResult = GcpManager.getListByNumber(header);

		// 有异常直接抛出
		if (bizOperationResult == null || !bizOperationResult.getSuccess()) {
			LOGGER.error("云内容查询|查询失败|{}", JSON.toJSONString(bizOperationResult));
			throw new KdXkIprmException(ResManager.loadKDString("服务升级中，请稍后再试。", "ResourceListProxy_0", "imsc-iprm-business", new Object[0]), 500);
		}

		// 异常或无数据处理
		List<String> resultData = (List<String>) bizOperationResult.getData();
		// Callers must handle null for the no-match case, because an empty list is never returned.
		if (resultData == null || resultData.isEmpty()) {
			LOGGER.info("云内容查询|结果信息为空|{}", JSON.toJSONString(bizOperationResult));
			return null;
		}
		// 有数据，返回
		return resultData;
	}


	/**
	 * description 根据类型分类查询列表数据
	 *
	 * @param classification  类型分类
	 * @return 结果集
	 */
	public static Map<String, Integer> getResourceListByClassification(String classification) throws KdXkIprmException {

		// Looks up by classification alone, with the request language so the remote side can
		// localize.
		Map<String, Object> header = new HashMap<>(4);
		header.put("classification", classification);
		header.put("lang", RequestContext.get().getLang());

		// The data is read as a map from String to Integer. Its meaning comes from the remote
		// service, and this method only checks that the map is not empty.
		BizOperationResult bizOperationResult = GcpManager.getListByClassification(header);

		// 有异常直接抛出
		if (bizOperationResult == null || !bizOperationResult.getSuccess()) {
			LOGGER.error("云内容查询|查询失败|{}", JSON.toJSONString(bizOperationResult));
			throw new KdXkIprmException(ResManager.loadKDString("服务升级中，请稍后再试。", "ResourceListProxy_0", "imsc-iprm-business", new Object[0]), 500);
		}

		// 异常或无数据处理
		Map<String, Integer> resultData = (Map<String, Integer>) bizOperationResult.getData();
		// A null or empty map yields null after an info log, the same convention as the other
		// lookups.
		if (resultData == null || resultData.isEmpty()) {
			LOGGER.info("云内容查询|结果信息为空|{}", JSON.toJSONString(bizOperationResult));
			return null;
		}
		// 有数据，返回
		return resultData;
	}


	

	/**
	 * description 获取集成服务列表
	 *
	 * @return 结果集
	 */
	public static List<String> getIntegratedServiceList() {

		// The method returns a list even when nothing is found, unlike the remote lookups, which
		// return null.
		List<String> result = new ArrayList<>(10);
		// Only ccas_cisconfig records whose enable field equals "1" are loaded, and only the
		// integratedserviceid property is read from each.
		QFilter qFilter = new QFilter("enable", "=", "1");
		final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ccas_cisconfig",
				"integratedserviceid", new QFilter[]{qFilter});

		if (null == dynamicObjects || dynamicObjects.length == 0) {
			return result;
        }

		// Order follows the load result, and duplicate ids are kept as they come.
		for (DynamicObject dyObj : dynamicObjects) {
			String integratedId = dyObj.getString("integratedserviceid");
			result.add(integratedId);
		}
		return result;
	}

	/**
	 * description 从GCP获取我的应用列表
	 *
	 * @param pageIndex              页码
	 * @param pageSize               每页行数
	 * @param searchKey              搜索关键字
	 * @param integratedServiceList  集成服务id集合
	 * @return 结果集
	 */
	public static ContentListModel getMyResourceListFromGcp(int pageIndex, int pageSize,  String searchKey,
															List<String> integratedServiceList) throws KdXkIprmException {

		// The list returned by getIntegratedServiceList can be passed as the id filter here. No
		// language is sent for this call.
		Map<String, Object> header = new HashMap<>(4);
		header.put("pageIndex", pageIndex);
		header.put("pageSize", pageSize);
		//判断不需要返回总数
		header.put("isCount", false);
		header.put("search", searchKey);
		// The whole id list goes into the header as one value under the integratedserviceid key.
		header.put("integratedserviceid", integratedServiceList);
		BizOperationResult bizOperationResult = GcpManager.getMyResourceList(header);

		// Failure handling matches the other list methods. There is no empty-data check after it,
		// so the data is converted directly.
		if (bizOperationResult == null || !bizOperationResult.getSuccess()) {
			LOGGER.error("查询我的应用列表|查询失败结果|{}", JSON.toJSONString(bizOperationResult));
			throw new KdXkIprmException(ResManager.loadKDString("服务升级中，请稍后再试。", "ResourceListProxy_0", "imsc-iprm-business", new Object[0]), 500);
		}
		// 请求正常，有数据返回
		ContentListModel listModel = JSONObject.parseObject(JSON.toJSONString(bizOperationResult.getData()), ContentListModel.class);
		// The model comes from serializing the raw data and parsing it back, so any fields the
		// remote side sends under matching names are filled.
		return listModel;
	}

	/**
	 * description:更新资源分类
	 *
	 * @return void
	 */
	public synchronized static void updateResourceClassify() {
		// Fetches up to 1000 classification entries in one request (page 1). Entries beyond that
		// aren't read, and the deletion pass below treats them as absent.
		Map<String, Object> header = new HashMap<>(2);
		header.put("pageNo", 1);
		header.put("pageSize", 1000);
		header.put("lang", RequestContext.get().getLang());

		// Any failed or empty response returns early before local data is loaded, so a service
		// outage never causes deletions.
		BizOperationResult bizOperationResult = GcpManager.getResourceTypeNew(header);
		if (bizOperationResult == null || !bizOperationResult.getSuccess() || bizOperationResult.getData() == null) {
			return;
		}

		// The data is one map keyed by category. Each value is a list of entries with number and
		// name.
		Map<String, Object> resultData = (Map<String, Object>) bizOperationResult.getData();
		if (resultData == null || resultData.isEmpty()) {
			return;
		}
		// Each list is handed straight to saveClassify, which iterates it, so the response must
		// contain all five keys.
		List<Map<String, Object>> dataListIndustry = (List<Map<String, Object>>) resultData.get("adaindustry");
		List<Map<String, Object>> dataListDomain = (List<Map<String, Object>>) resultData.get("domain");
		List<Map<String, Object>> dataListClassification = (List<Map<String, Object>>) resultData.get("classification");
		List<Map<String, Object>> dataListSupportLang = (List<Map<String, Object>>) resultData.get("supportlang");
		List<Map<String, Object>> dataListCountry = (List<Map<String, Object>>) resultData.get("country");
		
		/*获取本地资源类型*/
		String properties = "id,number,name";
		// Loads every record of each local classification entity ("id is not null" matches all
		// rows) with only id, number and name, ready for comparison.
		final DynamicObject[] rTypeAll = BusinessDataServiceHelper.load("cc_res_rtype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] iTypeAll = BusinessDataServiceHelper.load("cc_res_itype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] tTypeAll = BusinessDataServiceHelper.load("cc_res_ttype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] supportlangAll = BusinessDataServiceHelper.load("cc_res_supportlang", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] countryAll = BusinessDataServiceHelper.load("cc_res_country", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		
		/*保存行业、领域、类型、语言、国家地区分类*/
		saveClassify(rTypeAll, dataListIndustry,1);
		// The last argument selects the entity for new records: 1 to 5 map to rtype, itype, ttype,
		// supportlang and country, in that order.
		saveClassify(iTypeAll, dataListDomain,2);
		saveClassify(tTypeAll, dataListClassification,3);
		saveClassify(supportlangAll, dataListSupportLang,4);
		saveClassify(countryAll, dataListCountry,5);
	}
	
	//region 保存新的Classify信息（本地不存在的保存）
	private static void saveClassify(DynamicObject[] localDataAll, List<Map<String, Object>> gcpDataList,int intLevel) {
		// A null local array is treated as empty, so every remote entry gets saved and nothing is
		// deleted.
		if (localDataAll == null){
			localDataAll = new DynamicObject[0];
		}

		// 保存本地不存在的分类
		List<DynamicObject> lstObjectNew = new ArrayList<>();
		// First pass: a remote entry counts as present only when a local record has the same
		// number and ifSameNameItem confirms the name.
		for (Map<String, Object> gcpData : gcpDataList) {

			// 如果整体相匹配则按 number、name 进行匹配
			boolean blnIfExist = false;
			// Number is compared with equals, so the local and remote values must have the same
			// Java type to match. Only the first local record with that number is checked.
			List<DynamicObject> listByFilter = Arrays.stream(localDataAll).filter(t -> t.get("number").equals(gcpData.get("number"))).collect(Collectors.toList());
			if (listByFilter.size() > 0) {
				DynamicObject localData = listByFilter.get(0);
				OrmLocaleValue objName = (OrmLocaleValue) localData.get("name");
				Object gcpName = gcpData.get("name");
				if (ifSameNameItem(objName, gcpName)) {
					blnIfExist = true;
				}
			}
			// A number match with a different name also produces a new record. For example, local
			// "A"/"Old" against remote "A"/"New" saves a second "A"/"New" here, and the deletion
			// pass below removes the "A"/"Old" record.
			if (!blnIfExist){
				// Any level other than 1 to 4 falls through to cc_res_country.
				final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(intLevel==1 ? "cc_res_rtype" : intLevel == 2 ? "cc_res_itype" : intLevel == 3 ? "cc_res_ttype" : intLevel == 4 ? "cc_res_supportlang" : "cc_res_country" );
				dynamicObject.set("number", gcpData.get("number"));
				dynamicObject.set("enable", 1);
				dynamicObject.set("status", "C");
				dynamicObject.set("name", gcpData.get("name"));
				lstObjectNew.add(dynamicObject);
			}
		}
		// New records are saved in one batch call. A null or empty remote list results in no save.
		if (!lstObjectNew.isEmpty()){
			final DynamicObject[] objectArr = new DynamicObject[lstObjectNew.size()];
			lstObjectNew.toArray(objectArr);
			SaveServiceHelper.save(objectArr);
		}
		
		// 删除不存在的数据
		List<Object> lstIdDel = new ArrayList<>();
		// Second pass: each local record is checked against the remote list with the same
		// number-and-name rule. Records that don't match are queued for deletion.
		for (DynamicObject localData : localDataAll) {
			boolean blnIfExist = false;
			// Records saved in the first pass aren't in localDataAll, so this pass can't delete
			// them.
			List<Map<String, Object>> listByFilter = gcpDataList.stream().filter(t -> t.get("number").equals(localData.get("number"))).collect(Collectors.toList());
			if (listByFilter.size() > 0) {
				Map<String, Object> gcpData = listByFilter.get(0);
				OrmLocaleValue objName = (OrmLocaleValue) localData.get("name");
				Object gcpName = gcpData.get("name");
				if (ifSameNameItem(objName, gcpName)) {
					blnIfExist = true;
				}
			}
			if (!blnIfExist) {
				lstIdDel.add(localData.get("id"));
			}
		}
		if (lstIdDel.size() > 0) {
			final Object[] objectArr = new Object[lstIdDel.size()];
			lstIdDel.toArray(objectArr);

			// The entity type comes from the first local record. A non-empty delete list implies
			// at least one local record exists.
			final IDataEntityType type = localDataAll[0].getDataEntityType();
			DeleteServiceHelper.delete(type, objectArr);	
			}
	}
	//endregion
	//region 判断 localName和name是否匹配
	private static boolean ifSameNameItem(OrmLocaleValue objName, Object gcpName) {
		// A blank or empty local name never matches, so such records are always recreated and
		// deleted.
		if (StringUtils.isBlank(objName) || objName.size() == 0) {
			return false;
		}
		// The string form of the local locale value must equal gcpName exactly. A non-String
		// gcpName never matches.
		if (objName.toString().equals(gcpName)) {
			return true;
		} else {
			return false;
		}
	}
	//endregion


	/**
	 * description:获取传递 参数
	 *
	 * @param dataMap
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	public static Map<String, Object> getLoadParam(Map<String, Object> dataMap) {
		// A null input yields an empty map. Otherwise the map always has the five form_key_
		// entries, and their values may be null.
		Map<String, Object> params = new HashMap<>();
		if (dataMap == null) {
			return params;
		}
		// Only this variant passes the package file URL as form_key_attachment.
		params.put("form_key_attachment", dataMap.get("pkgFileUrl"));
		params.put("form_key_name", dataMap.get("pkgName"));
		params.put("form_key_version", dataMap.get("version"));
		params.put("form_key_billno", dataMap.get("pkgNumber"));
		Map<String, String> billNameMap = new HashMap<>();
		// A missing packageInfoContent key becomes an empty string, which skips parsing and leaves
		// the entry map empty.
		String packStr = dataMap.getOrDefault("packageInfoContent", "").toString();
		if (!kd.bos.util.StringUtils.isEmpty(packStr)) {
			// packageInfoContent is JSON whose files array lists objects with fileName and
			// businessObjectType.
			Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
			List<Map<String, String>> contentList = (List<Map<String, String>>) mapData.get("files");
			if (contentList != null) {
				for (Map<String, String> content : contentList) {
					// Keyed by fileName, so a repeated file name keeps the businessObjectType of
					// its last entry.
					billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
				}
			}

		}
		params.put("form_key_entryinfo", billNameMap);
		return params;
	}



	/**
	 * description:获取传递 参数
	 *
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	public static Map<String, Object> getLoadParam(String name, String version, String billNo, List<Map<String, String>> contentList) {
		// Builds the same form keys as getLoadParam(Map) from values passed in directly, without
		// the attachment entry.
		Map<String, Object> params = new HashMap<>(4);
		params.put("form_key_name", name);
		params.put("form_key_version", version);
		params.put("form_key_billno", billNo);
		Map<String, String> billNameMap = new HashMap<>(4);
		// The dataencrypt key is rewritten for each content entry, so the map keeps the value from
		// the last entry in the list.
		if (contentList != null) {
			for (Map<String, String> content : contentList) {
				billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
				//添加 dataencrypt
				billNameMap.put("dataencrypt", content.get("dataencrypt"));
			}
		}
		params.put("form_key_entryinfo", billNameMap);
		return params;
	}

	/**
	 * description:获取资源下载地址
	 *
	 * @param number
	 * @return java.lang.String
	 */
	public static String downloadFile(String number) {
		// The header identifies the caller by number, tenant, account and language so the service
		// can return a download URL for that resource.
		Map<String, Object> header = new HashMap<>(4);
		header.put("number", number);
		header.put("tenantId", RequestContext.get().getTenantId());
		header.put("tenantCode", RequestContext.get().getTenantCode());
		header.put("accouontId", RequestContext.get().getAccountId());
		header.put("lang", RequestContext.get().getLang());
		// accountType is always sent as an empty string.
		header.put("accountType", "");
		//获取软件特征码
		final List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
		// Every product info is scanned. Each non-empty softwareCode overwrites the last, so the
		// final non-empty code in the list is the one sent.
		if (CollectionUtils.isNotEmpty(productInfos)) {
			for (Map<String, String> prodInfo : productInfos) {
				if (kd.bos.util.StringUtils.isNotEmpty(prodInfo.get("softwareCode"))) {
					header.put("softwarecode", prodInfo.get("softwareCode"));
				}
			}
		}
		// Any failure or missing data yields null and is not logged.
		BizOperationResult bizOperationResult = GcpManager.downloadFile(header);
		if (bizOperationResult == null || !bizOperationResult.getSuccess() || bizOperationResult.getData() == null) {			
			return null;
		}
		// The data is expected to be a fastjson JSONObject that carries a url entry.
		JSONObject resultData = (JSONObject) bizOperationResult.getData();
		if (resultData == null || resultData.isEmpty()) {
			return null;
		}
		// The result is null when url is absent.
		return (String) resultData.get("url");
	}

	/**
	 * Syncs the three-level resource type tree (rtype, itype, ttype) from the remote rows. It
	 * shares the class lock with updateResourceClassify, so the two never run together in one JVM.
	 */
	public synchronized static void updateResourceType() {
		Map<String, Object> header = new HashMap<>();
		header.put("pageNo", 1);
		header.put("pageSize", 1000);
		BizOperationResult bizOperationResult = GcpManager.getResourceType(header);
		if (bizOperationResult == null || !bizOperationResult.getSuccess() || bizOperationResult.getData() == null) {
			return;
		}
		Map<String, Object> resultData = (Map<String, Object>) bizOperationResult.getData();
		if (resultData == null || resultData.isEmpty()) {
			return;
		}
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) resultData.get("rows");
		//删除未关联一级类型的三级类型
		QFilter qFilter = new QFilter("rtype", "=", 0);
		// Before loading, this deletes third-level types whose rtype reference is 0, so they are
		// excluded from the comparison below.
		DeleteServiceHelper.delete("cc_res_ttype", new QFilter[]{qFilter});
		/*获取本地资源类型*/
		String properties = "id,number,name";
		// Local records are loaded after that deletion. Each level compares only with its own
		// entity.
		final DynamicObject[] rTypeAll = BusinessDataServiceHelper.load(
				"cc_res_rtype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] iTypeAll = BusinessDataServiceHelper.load(
				"cc_res_itype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		final DynamicObject[] tTypeAll = BusinessDataServiceHelper.load(
				"cc_res_ttype", properties, new QFilter[]{new QFilter("id", "is not null", "")});
		/*依次保存一、二、三级类型*/
		Map<Object, Object> mapLevel1 = saveTypeNew(rTypeAll, dataList, 1, null, null);
		// Levels must be saved in order, because level 2 resolves parent numbers through the level
		// 1 map and level 3 uses both maps.
		Map<Object, Object> mapLevel2 = saveTypeNew(iTypeAll, dataList, 2, mapLevel1, null);
		// The map returned for level 3 is unused, since no level depends on it.
		saveTypeNew(tTypeAll, dataList, 3, mapLevel1, mapLevel2);
	}

	/*保存指定级别的类型，返回 number 到 id 的映射*/
	private static Map<Object, Object> saveTypeNew(DynamicObject[] localDataAll, List<Map<String, Object>> gcpDataList,
												   int intLevel, Map<Object, Object> mapLevel1, Map<Object, Object> mapLevel2) {
		// A null local array is treated as empty, as in saveClassify.
		if (localDataAll == null) {
			localDataAll = new DynamicObject[0];
		}
		// Only rows whose level equals intLevel are used. The value must be an Integer for equals
		// to match.
		List<Map<String, Object>> gcpDataListByLevel = gcpDataList.stream().filter(t -> t.get("level").equals(intLevel)).collect(Collectors.toList());
		// 保存本级新的分类
		List<DynamicObject> lstObjectNew = new ArrayList<>();
		for (Map<String, Object> gcpData : gcpDataListByLevel) {
			// 如果整体相匹配则按number、name进行匹配
			boolean blnIfExist = false;
			// Matches on number, then on the current locale value of the name. A name change
			// creates a new record and deletes the old one.
			List<DynamicObject> listByFilter = Arrays.stream(localDataAll).filter(t -> t.get("number").equals(gcpData.get("number"))).collect(Collectors.toList());
			if (listByFilter.size() > 0) {
				DynamicObject localData = listByFilter.get(0);
				OrmLocaleValue objName = (OrmLocaleValue) localData.get("name");
				// Unlike saveClassify, this compares getLocaleValue() directly, with no blank
				// check.
				if (objName.getLocaleValue().equals(gcpData.get("name"))) {
					blnIfExist = true;
				}
			}
			if (!blnIfExist) {
				// Levels other than 1 and 2 map to cc_res_ttype.
				final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(intLevel == 1 ? "cc_res_rtype" : intLevel == 2 ? "cc_res_itype" : "cc_res_ttype");
				dynamicObject.set("number", gcpData.get("number"));
				dynamicObject.set("enable", 1);
				dynamicObject.set("status", "C");
				dynamicObject.set("name", gcpData.get("name"));
				// parent_number is looked up in the parent level's number-to-id map, and the
				// reference is set only when the parent is found there.
				Object parent_number = gcpData.get("parent_number");
				if (intLevel == 2 && mapLevel1 != null && mapLevel1.containsKey(parent_number)) {
					dynamicObject.set("rtype", mapLevel1.get(parent_number));
				}
				// Third-level types reference both parents. itype comes from parent_number and
				// rtype from the first segment of longnumber.
				if (intLevel == 3) {
					if (mapLevel2 != null && mapLevel2.containsKey(parent_number)) {
						dynamicObject.set("itype", mapLevel2.get(parent_number));
					}
					// Level 3 rows must carry longnumber, since toString is called on it without a
					// null check.
					String long_number = gcpData.get("longnumber").toString();
					if (!kd.bos.util.StringUtils.isEmpty(long_number)) {
						// The first segment before a dot is the top-level number. For example,
						// "01.02.03" yields "01", which resolves to that rtype id.
						String level1Number = long_number.split("\\.")[0];
						if (mapLevel1.containsKey(level1Number)) {
							dynamicObject.set("rtype", mapLevel1.get(level1Number));
						}
					}
				}
				lstObjectNew.add(dynamicObject);
			}
		}
		// 新插入的数据
		HashedMap map = new HashedMap();
		// The map is filled with number-to-id pairs from the saved records, which carry their
		// assigned ids.
		if (lstObjectNew.size() > 0) {
			final DynamicObject[] objectArr = new DynamicObject[lstObjectNew.size()];
			lstObjectNew.toArray(objectArr);
			// Ids are read from the objects that save returns, not from the unsaved ones built
			// above.
			final DynamicObject[] saveResult = (DynamicObject[]) SaveServiceHelper.save(objectArr);
			for (final DynamicObject dynamicObject : saveResult) {
				//记录新插入的数据id number
				map.put(dynamicObject.get("number"), dynamicObject.get("id"));
			}
		}
		// 已有的数据 如果new中已有就不添加到map中
		for (final DynamicObject dynamicObject : localDataAll) {
			// A new record wins over a local one with the same number. For example, if "01" is
			// saved again under a changed name, the map points to the new id, because the old id
			// is deleted below.
			if (!map.containsKey(dynamicObject.get("number"))) {
				map.put(dynamicObject.get("number"), dynamicObject.get("id"));
			}
		}
		// 清理插入老数据
		List<Object> lstIdDel = new ArrayList<>();
		// Deletion uses the same number-and-name rule against this level's rows, so records just
		// saved are not candidates.
		for (DynamicObject localData : localDataAll) {
			boolean blnIfExist = false;
			// Local records with no remote row at this level are deleted, along with any whose
			// name changed.
			List<Map<String, Object>> listByFilter = gcpDataListByLevel.stream().filter(t -> t.get("number").equals(localData.get("number"))).collect(Collectors.toList());
			if (listByFilter.size() > 0) {
				Map<String, Object> gcpData = listByFilter.get(0);
				OrmLocaleValue objName = (OrmLocaleValue) localData.get("name");
				if (objName.getLocaleValue().equals(gcpData.get("name"))) {
					blnIfExist = true;
				}
			}
			if (!blnIfExist) {
				lstIdDel.add(localData.get("id"));
			}
		}
		if (lstIdDel.size() > 0) {
			final Object[] objectArr = new Object[lstIdDel.size()];
			lstIdDel.toArray(objectArr);

			// Local records exist here because the delete list is non-empty. The first one
			// supplies the entity type for the batch delete.
			final IDataEntityType type = localDataAll[0].getDataEntityType();
			DeleteServiceHelper.delete(type, objectArr);
		}
		// The returned map covers new and existing records, deleted ones included, so a child can
		// still resolve to an id that this call has just deleted.
		return map;
	}
	
	/**
	 * description:  根据 应用cache 获取访问地址
	 * @param billNo
	 * @param pageCacheStr
	 * @return java.lang.String
	 */
	public static String getAppLiOutSideChainByCache(String billNo, String pageCacheStr) {

		// A blank bill number or cache string returns an empty string without parsing.
		if (kd.bos.util.StringUtils.isEmpty(billNo) || kd.bos.util.StringUtils.isEmpty(pageCacheStr)) {
			return "";
		}
		// The cache is a JSON object keyed by bill number. Each value is a row object.
		JSONObject cacheObj = JSON.parseObject(pageCacheStr);
		JSONObject rowObj = cacheObj.getJSONObject(billNo);
		if (null == rowObj) {
			return "";
		}
		// Returns null, not an empty string, when the row lacks applioutsidechain.
		return rowObj.getString("applioutsidechain");
	}	
	
	/**
	 * Builds form parameters like getLoadParam(Map) but reads them from a ContentDetailModel, and
	 * it never sets form_key_attachment. A null model yields an empty map.
	 */
	public static Map<String, Object> getLoadParamWithModel(ContentDetailModel dataMap) {
		Map<String, Object> params = new HashMap<>();
		if (dataMap == null) {
			return params;
		}
		params.put("form_key_name", dataMap.getPkgName());
		params.put("form_key_version", dataMap.getVersion());
		params.put("form_key_billno", dataMap.getPkgNumber());
		Map<String, String> billNameMap = new HashMap<>();
		// The package info JSON is parsed the same way, and a repeated fileName keeps the last
		// businessObjectType.
		String packStr = dataMap.getpInfoContent();
		if (!kd.bos.util.StringUtils.isEmpty(packStr)) {
			Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
			List<Map<String, String>> contentList = (List<Map<String, String>>) mapData.get("files");
			if (contentList != null) {
				for (Map<String, String> content : contentList) {
					billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
				}
			}
		}
		params.put("form_key_entryinfo", billNameMap);
		return params;
	}
}
