/*
 * Writes a JSON data packet onto platform dynamic objects: matching packet records to existing
 * rows, copying plain header, entry and sub-entry fields, and resolving basedata references.
 * loadDyObjToMap finds existing records whose key fields equal packet values, using
 * getQueryKeyProps, getKeyFieldFilter and isKeyFieldsMatch. map2DynamicObject copies the packet's
 * "data" map field by field, converting by the property lists from getDifferDynamicProperties, and
 * recurses through map2Entry and map2SubEntry. Header basedata goes through setBdProperties, while
 * entry and sub-entry basedata are read from the packet map under the entry's key. All basedata
 * lookups go through getBdFromFilter, whose compareTo decides whether id, number or both must
 * match.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.cc.common.exception.KdXkIprmException;

public class JsonDynamicConvertHelper {
	/**
	 * Scheduler entity names for which idCovert keeps ids unconverted; the other constants are
	 * keys shared between the packet maps and the property classification map.
	 */
	private static final String SCH_JOB = "sch_job";
	private static final String SCH_SCHEDULE = "sch_schedule";
	private static final String CONTENT = "content";
	private static final String ALL_PRO_LIST = "allProList";
	private static final String DATE_LIST = "dateList";
	private static final String DECIMAL_LIST = "decimalList";
	private static final String BOOLEAN_LIST = "booleanList";
	private static final String ENTRY_LIST = "entryList";
	private static final String NUMBER_FIELD = "numberField";


	/**
	 * 根据id查询单据内码映射表
	 *
	 * @param entityName
	 * @param keyFields
	 * @param dataMap
	 * @param ids
	 * @return {@link Map}
	 */
	public static Map<String, DynamicObject> loadDyObjToMap(String entityName, String keyFields, JSONObject dataMap, List<Object> ids) {
		// Returned empty whenever an input is missing, no key property exists in the metadata, or
		// no record matches.
		Map<String, DynamicObject> idsMap = new HashMap<>(4);
		if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(keyFields) || dataMap == null || dataMap.isEmpty() || ids == null || ids.isEmpty()){
			return idsMap;
		}
		// The first comma is dropped before splitting, so ",number,name" yields {number, name};
		// names not found in the entity metadata are dropped later by getQueryKeyProps.
		Set<String> keyFieldsSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));
		Set<IDataEntityProperty> queryKeyProps = getQueryKeyProps(entityName, keyFieldsSet);
		QFilter filter = getKeyFieldFilter(dataMap, ids, queryKeyProps);
		if (filter == null){
			return idsMap;
		}
		// Only primary keys are queried first; full objects are then loaded in one call with the
		// entity's metadata.
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, -1);
		if (pks == null || pks.isEmpty()){
			return idsMap;
		}
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));
		if (dynamicObjects == null) {
			return idsMap;
		}
		for (DynamicObject dy : dynamicObjects) {
			// The map is keyed by the packet id whose key field values match the loaded record,
			// because the caller looks records up by packet id.
			for (Object id : ids) {
				// The "in" filter can return cross matches, for example number A with name Y when
				// the packet held (A,X) and (B,Y), so each record is checked against each id's
				// exact values. Several ids may map to the same record.
				if (isKeyFieldsMatch(dy, id, queryKeyProps, dataMap)) {
					idsMap.put(id.toString(), dy);
				}
			}
		}
		return idsMap;
	}

	/**
	 * 判断已有数据与数据包记录的匹配字段是否一致
	 */
	private static boolean isKeyFieldsMatch(DynamicObject dy, Object id, Set<IDataEntityProperty> queryKeyProps, JSONObject dataMap) {
		// Every key property must match; with an empty set the method returns true.
		for (IDataEntityProperty prop : queryKeyProps) {
			Object value = dy.get(prop.getName());
			if (prop instanceof MuliLangTextProp) {
				// Multilingual text is compared by its zh_CN value only, the same locale
				// getPropValueFromDataMap reads from the packet.
				value = dy.getLocaleString(prop.getName()).get("zh_CN");
			} else if (prop instanceof BasedataProp) {
				// Basedata is compared by the referenced record's number, which the packet stores
				// at index 3 of its bd array.
				value = value == null ? null : ((DynamicObject) value).get("number");
			}
			// Comparing String.valueOf results lets a Long 5 equal a packet string "5", and a null
			// on either side becomes "null".
			if (!String.valueOf(value).equals(String.valueOf(getPropValueFromDataMap(id, prop, dataMap)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取单据的匹配款
	 *
	 * @param entityName
	 * @param keyFieldsSet
	 * @return {@link Set<IDataEntityProperty>}
	 */
	private static Set<IDataEntityProperty> getQueryKeyProps(String entityName, Set<String> keyFieldsSet) {
		// The nested loop keeps only metadata properties whose names appear in keyFieldsSet, so
		// misspelled key fields are silently ignored.
		DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
		Set<IDataEntityProperty> queryKeyProps = new HashSet<>(4);
		for (IDataEntityProperty property : properties) {
			for (String keyField : keyFieldsSet) {
				if (property.getName().equals(keyField)) {
					queryKeyProps.add(property);
				}
			}
		}
		return queryKeyProps;
	}

	/**
	 * 按照指定字段构建过滤条件
	 *
	 * @param dataMap
	 * @param ids
	 * @param queryKeyProps
	 * @return {@link QFilter}
	 */
	private static QFilter getKeyFieldFilter(JSONObject dataMap, List<Object> ids, Set<IDataEntityProperty> queryKeyProps) {
		// Stays null when queryKeyProps is empty, which loadDyObjToMap treats as no match.
		QFilter filter = null;
		// Builds one "in" clause per key property over the values of all ids and joins the clauses
		// with AND; for keys number and name with two ids this gives number in {a,b} AND name in
		// {x,y}.
		for (IDataEntityProperty prop : queryKeyProps) {
			Set<Object> valueSet = new HashSet<>(4);
			for (Object id : ids) {
				Object keyFieldValue = getPropValueFromDataMap(id, prop, dataMap);
				valueSet.add(keyFieldValue);
			}
			String propName = prop.getName();
			if (prop instanceof BasedataProp) {
				// Basedata fields are filtered on the referenced record's number, matching the
				// number value taken from the packet.
				propName = prop.getName() + ".number";
			}
			if (filter == null) {
				filter = new QFilter(propName, "in", valueSet);
			} else {
				filter.and(new QFilter(propName, "in", valueSet));
			}
		}
		return filter;
	}

	/**
	 * 从映射表中获取值(获取属性的值，如果是多语言，获取中文，如果是基础资料，获取编码)
	 *
	 * @param id
	 * @param prop
	 * @param dataMap
	 * @return
	 */
	private static Object getPropValueFromDataMap(Object id, IDataEntityProperty prop, JSONObject dataMap) {
		String name = prop.getName();
		// Each packet entry, keyed by id as a string, must hold a "bd" object for basedata fields
		// and a "data" object for the rest; a missing entry or missing field object throws
		// NullPointerException.
		JSONObject dyObj = dataMap.getJSONObject(id.toString());
		JSONObject bdObject = dyObj.getJSONObject("bd");
		JSONObject dataObject = dyObj.getJSONObject("data");
		Object keyFiledValue;
		if (prop instanceof MuliLangTextProp) {
			keyFiledValue = dataObject.getJSONObject(name).get("zh_CN");
		} else if (prop instanceof BasedataProp) {
			// A basedata array holds entity name, number field, id and number in that order, as
			// setBdProperties also reads it, so index 3 is the number.
			keyFiledValue = bdObject.getJSONArray(name).get(3);
		} else {
			keyFiledValue = dataObject.get(name);
		}
		return keyFiledValue;
	}

	/**
	 * 将json数据转为动态对象
	 *
	 * @param currentObj
	 * @param op
	 * @param allDataMap
	 */
	public static void map2DynamicObject(DynamicObject currentObj, int op, Map<String, Object> allDataMap, int compareTo) throws KdXkIprmException {
		if (currentObj == null || allDataMap == null) {
			return;
		}
		// Only the "data" map is read here; basedata values stored elsewhere in allDataMap are
		// applied by setBdProperties, and entry basedata by map2Entry.
		Map<String, Object> billMap = (Map<String, Object>) allDataMap.get("data");
		if (billMap == null) {
			return;
		}
		// Long properties are not in allProList, so packet values for them are never copied;
		// multi-basedata fields are skipped entirely.
		Map<String, List<String>> differProMap = getDifferDynamicProperties(currentObj);
		List<String> allProList = differProMap.get(ALL_PRO_LIST);
		List<String> dateList = differProMap.get(DATE_LIST);
		List<String> decimalList = differProMap.get(DECIMAL_LIST);
		List<String> booleanList = differProMap.get(BOOLEAN_LIST);
		List<String> entryList = differProMap.get(ENTRY_LIST);
		// Only the listed names are skipped.
		List<String> specialProperties = Arrays.asList("id,seq,masterid,entryid,detailid,creator,createtime,modifier,modifytime,auditor,audittime".split(","));
		for (Map.Entry<String, Object> entry : billMap.entrySet()) {
			String key = entry.getKey();
			if (!allProList.contains(key)) {
				continue;
			} else if (specialProperties.contains(key)) {
				// Only createtime on op 1 is written, with the current time; every other listed
				// field keeps the value already on currentObj.
				if (op == 1 && "createtime".equals(key)) {
					currentObj.set(key, new Date());
				}
				continue;
			}
			// Date values are expected as epoch milliseconds in string or numeric form; anything
			// else makes Long.parseLong throw.
			if (dateList.contains(key)) {
				//1、日期类型会放对象map
				currentObj.set(key, new Date(Long.parseLong(entry.getValue().toString())));
			} else if (decimalList.contains(key)) {
				// 2、金额类型会存string
				currentObj.set(key, obj2decimal(entry.getValue()));
			} else if (booleanList.contains(key)) {
				// 3、布尔类型未输入的会被赋值""，但是单据中不能为空
				currentObj.set(key, StringUtils.isEmpty(entry.getValue().toString()) ? '0' : entry.getValue());
			}else if (entryList.contains(key)){
				// The whole entry collection is rebuilt from the packet list stored under this
				// key.
				map2Entry(currentObj, allDataMap, billMap, key,compareTo);
			} else {
				currentObj.set(key, entry.getValue());
			}

		}
	}
	/**
	 * Resolves header basedata fields in the current environment and sets them on currentObj,
	 * returning the same object. Every packet field must exist as a basedata or multi-basedata
	 * property, otherwise a KdXkIprmException with code 100001 is thrown. On op 1 creator is set
	 * to the current user's id, and the other listed system fields are left unchanged.
	 */
	public static DynamicObject setBdProperties(Map<String, Object> packetBdMap, DynamicObject currentObj, int op, int compareTo) throws KdXkIprmException {
		if (packetBdMap ==  null || currentObj == null){
			return currentObj;
		}
		//得到单据的基础资料数据
		Map<String, Object> currentBdMap = getDynamicBdProperties(currentObj);
		//这里的字段不用加上其它的，因为目前基础资料的写入权限的屏蔽在加上去会有影响
		List<String> specialProperties = Arrays.asList("id,masterid,entryid,detailid,creator,createtime,modifier,modifytime,auditor,audittime".split(","));
		for (Map.Entry<String, Object> propertyMap : packetBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			if (!currentBdMap.containsKey(fieldName)){
				throw new KdXkIprmException(String.format(ResManager.loadKDString("元数据不匹配，字段“%1$s”在当前环境的“%2$s”（%3$s）实体上不存在。",
								"JsonDynamicConvertHelper_0", "imsc-cc"), fieldName, currentObj.getDynamicObjectType().getDisplayName(),
						currentObj.getDataEntityType().getName()),
						100001);
			}
			if (specialProperties.contains(fieldName)) {
				if (op == 1 && "creator".equals(fieldName)) {
					currentObj.set(fieldName, RequestContext.get().getCurrUserId());
				}
				continue;
			}
			// A single basedata value is a four-element list: entity name, number field, id and
			// number, passed in that order to getBdFromFilter.
			if (currentBdMap.get(fieldName) instanceof BasedataProp){
				String displayName = ((BasedataProp)currentBdMap.get(fieldName)).getDisplayName().getLocaleValue();
				List<String> fieldInfo = (List<String>) propertyMap.getValue();
				DynamicObject bd = getBdFromFilter(fieldInfo.get(0), fieldInfo.get(1), fieldInfo.get(2), fieldInfo.get(3), compareTo);
				if (bd == null) {
					throw new KdXkIprmException(String.format(ResManager.loadKDString("业务对象“%1$s”在当前环境中不存在编码为“%2$s”的数据。",
							"JsonDynamicConvertHelper_1", "imsc-cc"), displayName, fieldInfo.get(3)), 10001);
				}
				currentObj.set(fieldName, bd);
				continue;
			}
			// Multi-basedata values are a map with "type" (entity name), the number field and
			// "content", an array of [id, number] pairs.
			Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
			String entityName = bdValueMap.get("type");
			String numberField = bdValueMap.get(NUMBER_FIELD);
			JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
			DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection((IDataEntityProperty) currentBdMap.get(fieldName));
			// Existing selections are cleared, so the result holds exactly the packet's
			// references, each wrapped in a new row whose fbasedataid points to the loaded record.
			basedatas.clear();
			for (int i = 0; i < arrays.size(); i++) {
				JSONArray value = arrays.getJSONArray(i);
				DynamicObject bd = getBdFromFilter(entityName, numberField, value.getString(0), value.getString(1), compareTo);
				if (bd == null) {
					// Any unresolved reference aborts the whole conversion with code 10001 instead
					// of skipping the value.
					throw new KdXkIprmException(String.format(ResManager.loadKDString("在当前环境中不存在编码为%1$s的%2$s。", "JsonDynamicConvertHelper_2", "imsc-cc"), value.getString(1), ((IDataEntityProperty) currentBdMap.get(fieldName)).getDisplayName()), 10001);
				}
				DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
				newRow.set("fbasedataid", bd);
				basedatas.add(newRow);
			}
		}
		return currentObj;
	}

	/**
	 * 部分单据需要特殊填充，不在json中创建时出现
	 *
	 * @param currentObj
	 */
	public static void specialFieldFill(DynamicObject currentObj) {
		// Fills fields the packet does not supply from other fields on the same object; entity
		// names other than the two handled here are left unchanged.
		if (currentObj == null) {
			return;
		}
		String entityName = currentObj.getDynamicObjectType().getName();
		if ("ism_interorgsettlerule".equals(entityName)) {
			if (!currentObj.getDynamicObjectCollection("entryentity").isEmpty()) {
				// The settlement rule's currencysrc comes from the first entry row's
				// currencysource and is left unset when there are no entry rows.
				currentObj.set("currencysrc", currentObj.getDynamicObjectCollection("entryentity").get(0).get("currencysource"));
			}
		} else if ("bd_periodoutline_tree".equals(entityName)) {
			currentObj.set("periodyear1", currentObj.get("periodyear"));
		}
	}

	/**
	 * 按字段类型对实体属性分类
	 *
	 * @param dynamicObject
	 * @return
	 */
	private static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dynamicObject) {
		// Classifies by metadata only; with a null object every list is empty, so callers copy
		// nothing.
		Map<String, List<String>> differProMap = new HashMap<>();
		List<String> allProList = new ArrayList<>();
		List<String> bdList = new ArrayList<>();
		List<String> dateList = new ArrayList<>();
		List<String> decimalList = new ArrayList<>();
		List<String> booleanList = new ArrayList<>();
		List<String> entryList = new ArrayList<>();
		if (dynamicObject != null) {
			DataEntityPropertyCollection proptiesCol = dynamicObject.getDataEntityType().getProperties();
			for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
				// Entry properties are recorded before the multi-basedata skip and are also added
				// to allProList, so map2DynamicObject and map2Entry can reach their entry branch.
				if (iDataEntityProperty instanceof EntryProp) {
					entryList.add(iDataEntityProperty.getName());
				}
				if (iDataEntityProperty instanceof MulBasedataProp) {
					continue;
				}
				// Long properties such as ids are left out of allProList so the packet cannot
				// overwrite them; a property still gets its type list membership.
				if (!(iDataEntityProperty instanceof LongProp)) {
					allProList.add(iDataEntityProperty.getName());
				}
				if (iDataEntityProperty instanceof DateProp) {
					dateList.add(iDataEntityProperty.getName());
				} else if (iDataEntityProperty instanceof BasedataProp) {
					bdList.add(iDataEntityProperty.getName());
				} else if (iDataEntityProperty instanceof DecimalProp){
					decimalList.add(iDataEntityProperty.getName());
				} else if (iDataEntityProperty instanceof BooleanProp){
					booleanList.add(iDataEntityProperty.getName());
				}
			}
		}
		differProMap.put(ALL_PRO_LIST, allProList);
		differProMap.put("bdList", bdList);
		differProMap.put(DATE_LIST, dateList);
		differProMap.put(DECIMAL_LIST, decimalList);
		differProMap.put(BOOLEAN_LIST, booleanList);
		differProMap.put(ENTRY_LIST, entryList);
		return differProMap;
	}

	/**
	 * obj转BigDecimal
	 *
	 * @param obj
	 * @return
	 */
	private static BigDecimal obj2decimal(Object obj) {
		if (obj == null) {
			// Null or empty gives 0. Otherwise thousands separators are removed and the sign is
			// kept: "-1,234.50" becomes -1234.50.
			return new BigDecimal("0");
		}
		// Any text still not numeric after the commas are removed, such as "12a", makes the
		// BigDecimal constructor throw NumberFormatException.
		String str = StringUtils.isEmpty(obj.toString()) ? "0" : obj.toString().replace(",", "");
		return new BigDecimal(str);
	}

	/**
	 * 将json数据转为子单据体分录动态对象
	 *
	 * @param currentObj
	 * @param allData
	 * @param packetSubEntryDataList
	 * @param entryKey
	 * @param newEntry
	 * @param subEntryKey
	 * @param i
	 * @param compareTo
	 */
	private static void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData, List<Map<String, Object>> packetSubEntryDataList, String entryKey, DynamicObject newEntry, String subEntryKey, int i, int compareTo) throws KdXkIprmException {
		// Sub-entry rows are rebuilt from scratch for this parent row; the parent index i is
		// passed on so basedata can be read from the matching slice of the packet.
		DynamicObjectCollection subentrys = newEntry.getDynamicObjectCollection(subEntryKey);
		subentrys.clear();
		String subEntryEntityName = currentObj.getDynamicObjectType().getName() + "." + entryKey + "." + subEntryKey;
		// A blank object of the sub-entry type "bill.entry.subentry" is created only to read its
		// property metadata.
		DynamicObject subEntryProperties = ORM.create().newDynamicObject(subEntryEntityName);
		Map<String, List<String>> subEntrydifferProMap = getDifferDynamicProperties(subEntryProperties);
		List<String> subEntryallProList = subEntrydifferProMap.get(ALL_PRO_LIST);
		List<String> subEntrydateList = subEntrydifferProMap.get(DATE_LIST);
		List<String> subEntrydecimalList = subEntrydifferProMap.get(DECIMAL_LIST);
		List<String> subEntrybooleanList = subEntrydifferProMap.get(BOOLEAN_LIST);
		for (Map<String, Object> subEntryData : packetSubEntryDataList) {
			DynamicObject newSubEntry = subentrys.addNew();
			for (Map.Entry<String, Object> entryData : subEntryData.entrySet()) {
				String subEntryFieldKey = entryData.getKey();
				if (!subEntryallProList.contains(subEntryFieldKey)) {
					continue;
				}
				if (subEntrydateList.contains(subEntryFieldKey)) {
					newSubEntry.set(subEntryFieldKey, new Date(Long.parseLong(entryData.getValue().toString())));
				} else if (subEntrydecimalList.contains(subEntryFieldKey)) {
					newSubEntry.set(subEntryFieldKey, obj2decimal(entryData.getValue()));
				} else if (subEntrybooleanList.contains(subEntryFieldKey)) {
					newSubEntry.set(subEntryFieldKey, StringUtils.isEmpty(entryData.getValue().toString()) ? '0' : entryData.getValue());
				} else {
					newSubEntry.set(subEntryFieldKey, entryData.getValue());
				}
			}
		}
		// Basedata is assigned after all rows exist, because it is placed by row index; an empty
		// list skips the lookup of allData under subEntryKey.
		if (!packetSubEntryDataList.isEmpty()) {
			setSubEntryBdProperties((Map<String, Object>) allData.get(subEntryKey), subentrys, subEntryProperties, i, compareTo);
		}
	}

	/**
	 * 分录基础资料查询、赋值
	 * 注意：这里是指子单据体分录
	 * @param packetSubBdMap
	 * @param subentrys
	 * @param subEntryProperties
	 */
	private static void setSubEntryBdProperties(Map<String, Object> packetSubBdMap, DynamicObjectCollection subentrys, DynamicObject subEntryProperties, int line, int compareTo) throws KdXkIprmException {
		// packetSubBdMap maps each field to "type", the number field and "content", where content
		// is indexed first by parent row and then by sub-entry row.
		Map<String, Object> currentBdMap = getDynamicBdProperties(subEntryProperties);
		for (Map.Entry<String, Object> propertyMap : packetSubBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
			if (!currentBdMap.containsKey(fieldName)){
				throw new KdXkIprmException(String.format(ResManager.loadKDString("元数据不匹配，子单据体分录字段“%1$s”在当前环境的“%2$s”实体上不存在。","JsonDynamicConvertHelper_3", "imsc-cc"), fieldName,
						subentrys.getRootEntity().getDynamicObjectType().getDisplayName()),
						10001);
			}
			String entityName = bdValueMap.get("type");
			String numberField = bdValueMap.get(NUMBER_FIELD);
			JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
			// line指子单据体分录属于第几条内容肯定是属于父分录属第几条内容
			arrays = arrays.getJSONArray(line);
			for (int i = 0; i < subentrys.size(); i++) {
				DynamicObject entry = subentrys.get(i);
				// A null slot leaves that row's field unset; content must still reach the row
				// count, otherwise JSONArray.get throws IndexOutOfBoundsException.
				if (arrays.get(i) == null){
					continue;
				}
				JSONArray value = arrays.getJSONArray(i);
				DynamicObject bd = getBdFromFilter(entityName, numberField, value.getString(0), value.getString(1), compareTo);
				if (bd == null) {
					// This cast assumes the field is single basedata; the check above accepts
					// multi-basedata names too.
					String displayName = ((BasedataProp)currentBdMap.get(fieldName)).getDisplayName().getLocaleValue();
					throw new KdXkIprmException(String.format(ResManager.loadKDString("基础资料“%1$s”（编码：%2$s）在当前环境中不存在编码为“%3$s”的数据。",
							"JsonDynamicConvertHelper_4", "imsc-cc"), displayName, entityName,
							value.getString(1)), 10001);
				}
				entry.set(fieldName, bd);
			}
		}
	}

	/**
	 * 将json数据转为分录动态对象
	 *
	 * @param currentObj
	 * @param allData
	 * @param billMap
	 * @param key
	 */
	private static void map2Entry(DynamicObject currentObj, Map<String, Object> allData, Map<String, Object> billMap, String key, int compareTo) throws KdXkIprmException {
		// Clearing before addNew means each packet row becomes a fresh entry row, and the row
		// order follows the packet list.
		DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(key);
		entrys.clear();
		List<Map<String, Object>> packetEntryDataList = (List<Map<String, Object>>) billMap.get(key);
		String entryEntityName = currentObj.getDynamicObjectType().getName() + "." + key;
		DynamicObject entryProperties = ORM.create().newDynamicObject(entryEntityName);
		Map<String, List<String>> entrydifferProMap = getDifferDynamicProperties(entryProperties);
		List<String> entryallProList = entrydifferProMap.get(ALL_PRO_LIST);
		List<String> entrydateList = entrydifferProMap.get(DATE_LIST);
		List<String> entrydecimalList = entrydifferProMap.get(DECIMAL_LIST);
		List<String> entrybooleanList = entrydifferProMap.get(BOOLEAN_LIST);
		List<String> entryentryList = entrydifferProMap.get(ENTRY_LIST);
		for (int i=0;i<packetEntryDataList.size();i++) {
			Map<String, Object> map = packetEntryDataList.get(i);
			DynamicObject newEntry = entrys.addNew();
			for (Map.Entry<String, Object> e : map.entrySet()) {
				String entryKey = e.getKey();
				if (!entryallProList.contains(entryKey)) {
					continue;
				}
				if (entrydateList.contains(entryKey)) {
					newEntry.set(entryKey, new Date(Long.parseLong(e.getValue().toString())));
				} else if (entrydecimalList.contains(entryKey)) {
					newEntry.set(entryKey, obj2decimal(e.getValue()));
				} else if (entrybooleanList.contains(entryKey)) {
					newEntry.set(entryKey, StringUtils.isEmpty(e.getValue().toString()) ? '0' : e.getValue());
				} else if (entryentryList.contains(entryKey)) {
					// Passing i ties the sub-entry basedata to this parent row's slice of the
					// packet content.
					map2SubEntry(currentObj, allData, (List<Map<String, Object>>) e.getValue(), key, newEntry, entryKey, i, compareTo);
				} else {
					newEntry.set(entryKey, e.getValue());
				}
			}
		}
		if (!packetEntryDataList.isEmpty()) {
			// allData under the entry key holds this entry's basedata, with one [id, number] pair
			// per entry row in "content"; it is read only when the packet has rows.
			setEntryBdProperties((Map<String, Object>) allData.get(key), entrys, entryProperties, compareTo);
		}
	}

	/**
	 * 按id和/或编码获取基础资料
	 *
	 * @param entityName
	 * @param numberField
	 * @param id
	 * @param number
	 * @return {@link DynamicObject}
	 */
	private static DynamicObject getBdFromFilter(String entityName, String numberField, Object id, String number, int compareTo) {
		// compareTo selects the match: 0 by id, 1 by number, 2 by id or number, and any other
		// value needs both. With compareTo 2, id 7 and number "A01", a record whose id differs but
		// whose number is "A01" still matches.
		QFilter filter = null;
		id = idCovert(entityName, id);
		switch (compareTo){
			case 0:
				filter = new QFilter("id", "=", id);
				break;
			case 1:
				filter = new QFilter(numberField, "=", number);
				break;
			case 2:
				filter = new QFilter("id", "=", id).or(numberField, "=", number);
				break;
			default:
				filter = new QFilter("id", "=", id).and(numberField, "=", number);
				break;
		}
		// loadFromCache returns records keyed by primary key; with no match this method returns
		// null and callers raise their own error.
		Map<Object, DynamicObject> basedatas = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter});
		if (basedatas == null || basedatas.isEmpty()) {
			return null;
		}
		// A record whose key equals the converted id wins; otherwise, for example when only the
		// number matched under compareTo 2, the first returned record is used.
		DynamicObject bd = basedatas.get(id);
		if (bd != null) {
			return bd;
		}
		if (basedatas.size() > 0) {
			bd = basedatas.values().iterator().next();
		}
		return bd;
	}

	/**
	 * 得到单据的基础资料属性
	 *
	 * @param dyObj
	 * @return {@link Map<String, Object>}
	 */
	private static Map<String, Object> getDynamicBdProperties(DynamicObject dyObj) {
		// Maps the property name to the property object, so callers can both check existence and
		// read display names or collections.
		Map<String, Object> bdMap = new HashMap<>(8);
		if (dyObj == null) {
			return bdMap;
		}
		DataEntityPropertyCollection proptiesCol = dyObj.getDataEntityType().getProperties();
		for (IDataEntityProperty iDataEntityProperty : proptiesCol) {
			// Assistant data properties are skipped, so packet values for them fail the existence
			// checks in the bd setters.
			if (iDataEntityProperty instanceof AssistantProp) {
				continue;
			}
			if ((iDataEntityProperty instanceof BasedataProp) || iDataEntityProperty instanceof MulBasedataProp) {
				bdMap.put(iDataEntityProperty.getName(), iDataEntityProperty);
			}
		}
		return bdMap;
	}

	/**
	 * 设置分录基础资料
	 *
	 * @param packetBdMap
	 * @param currentObjEntrys
	 */
	private static void setEntryBdProperties(Map<String, Object> packetBdMap, DynamicObjectCollection currentObjEntrys, DynamicObject entryProperties, int compareTo) throws KdXkIprmException {
		// Same layout as the multi-basedata header case, except that content[i] holds the [id,
		// number] pair for entry row i.
		Map<String, Object> currentBdMap = getDynamicBdProperties(entryProperties);
		for (Map.Entry<String, Object> propertyMap : packetBdMap.entrySet()) {
			String fieldName = propertyMap.getKey();
			Map<String, String> bdValueMap = (Map<String, String>) propertyMap.getValue();
			if (!currentBdMap.containsKey(fieldName)){
				throw new KdXkIprmException(String.format(ResManager.loadKDString("元数据不匹配，分录字段“%1$s”在当前环境的%2$s实体上不存在。","JsonDynamicConvertHelper_5", "imsc-cc"),fieldName,currentObjEntrys.getRootEntity().getDynamicObjectType().getName()), 10001);
			}
			String entityName = bdValueMap.get("type");
			String numberField = bdValueMap.get(NUMBER_FIELD);
			JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
			for (int i = 0; i < currentObjEntrys.size(); i++) {
				DynamicObject entry = currentObjEntrys.get(i);
				// Rows whose slot is null keep no value; content shorter than the row list makes
				// JSONArray.get throw IndexOutOfBoundsException.
				if (arrays.get(i) == null){
					continue;
				}
				JSONArray value = arrays.getJSONArray(i);
				DynamicObject bd = getBdFromFilter(entityName, numberField, value.getString(0), value.getString(1), compareTo);
				if (bd == null) {
					throw new KdXkIprmException(String.format(ResManager.loadKDString("在当前环境中不存在编码为%1$s的%2$s。","JsonDynamicConvertHelper_2", "imsc-cc"), value.getString(1), ((IDataEntityProperty) currentBdMap.get(fieldName)).getDisplayName()), 10001);
				}
				entry.set(fieldName, bd);
			}
		}
	}
	// 将id转为long
	public static Object idCovert(String entityName,Object id){
		// Ids of these four entities are kept as given; for any other entity "123" becomes 123L
		// and a non-numeric id such as "abc" is returned unchanged.
		if (SCH_JOB.equals(entityName) || SCH_SCHEDULE.equals(entityName) || "bos_entityobject".equals(entityName) || "sch_taskdefine".equals(entityName)){
			return id;
		}
		try{
			id = Long.parseLong(id.toString());
		}catch (NumberFormatException e){
			return id;
		}
		return id;
	}
}
