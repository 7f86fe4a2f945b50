/*
 * Builds the warning text shown before a resource package is loaded, from all the package entries
 * and the indexes of the rows the user selected. For each selected row, it parses the sourceobject
 * JSON and collects the target_formId values of its replace rules as dependencies. A dependency
 * whose object is in the package but not fully selected produces a list of the rows still needed.
 * A dependency that is absent from the package produces a list of the rows that still need a
 * replacement value. The first kind of message wins over the second, and null means nothing to
 * warn about.
 */
package kd.imsc.cc.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.imsc.cc.common.entity.DataPackageModifyConfig;

/**
 * 资源包业务处理工具类
 */
public class LoadPackageHelper {

    private static final Log logger = LogFactory.getLog(LoadPackageHelper.class);

    //当前序号
    private static final String ENTRY_FIELD_SEQ = "seq";
    //来源对象
    private static final String ENTRY_FIELD_SOURCE_OBJECT = "sourceobject";
    //业务对象编码、名称
    private static final String ENTRY_FIELD_BILL_NAME = "billname";
    private static final String ENTRY_FIELD_BUSINESS_OBJECT_TYPE = "businessobjecttype";
    //目标实体标识
    private static final String TARGET_FORM_ID = "target_formId";
    //新数据标识
    private static final String NEW_DATA_NUMBER = "new_data_number";
    //来源对象名称
    private static final String ENTRY_SOURCE_NAME = "sourcename";

    /**
     * @Description 获取前端数据包加载依赖提示
     * @return java.lang.String
     */
    public static String getDependencyTip(DynamicObjectCollection dynamicObjects, int[] rows) {
        // Returns null when there are no entries or no selected rows.
        if (null == dynamicObjects || dynamicObjects.isEmpty() || null == rows || rows.length == 0) {
            return null;
        }
        //所有业务对象集合
        Map<String, List<DynamicObject>> allBusinessObjMap = new HashMap<>(dynamicObjects.size());
        //已选业务对象集合
        Map<String, List<DynamicObject>> selectBusinessObjMap = new HashMap<>(rows.length);
        //忽略的业务对象
        List<String> ignoreBusinessList = Arrays.asList("bos_user", "bos_org");
        //替换关键字中需要检查有没有被选中的业务对象
        Set<String> needCheckBusinessList = new HashSet<>(8);
        //未被选中的替换业务对象集合
        Map<String, Set<DynamicObject>> noChooseReplaceBusinessMap = new HashMap<>(8);
        // Rows are matched by position in the collection: with rows {0, 2} and three entries, the
        // first and third entries are treated as selected.
        int index = 0;
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString(ENTRY_FIELD_BILL_NAME);
            // getOrDefault creates the list, and the put stores it the first time a billname is
            // seen.
            List<DynamicObject> allBusinessObjList = allBusinessObjMap.getOrDefault(number, new ArrayList<>(1));
            allBusinessObjList.add(dynamicObject);
            allBusinessObjMap.put(number, allBusinessObjList);
            if (!ArrayUtils.contains(rows, index++)) {
                continue;
            }
            List<DynamicObject> selectBusinessObjList = selectBusinessObjMap.getOrDefault(number, new ArrayList<>(1));
            selectBusinessObjList.add(dynamicObject);
            selectBusinessObjMap.put(number, selectBusinessObjList);
            // For a selected row, sourceobject must be present, since its string form is parsed as
            // the modify config.
            DataPackageModifyConfig dataPackageModifyConfig = SerializationUtils.fromJsonString(dynamicObject.get(ENTRY_FIELD_SOURCE_OBJECT).toString(), DataPackageModifyConfig.class);
            //获取替换关键字集合
            Map<String, JSONObject> replaceRegMap = dataPackageModifyConfig.getReplaceRegMap();
            if (null == replaceRegMap) {
                continue;
            }
            //获取替换关键字中需要检查有没有被选中的业务对象
            Set<Map.Entry<String, JSONObject>> replaceRegMapEntries = replaceRegMap.entrySet();
            for (Map.Entry<String, JSONObject> replaceRegMapEntry : replaceRegMapEntries) {
                JSONObject replaceRegValue = replaceRegMapEntry.getValue();
                if (null == replaceRegValue) {
                    continue;
                }
                //获取目标实体标识
                String replaceFormId = replaceRegValue.getString(TARGET_FORM_ID);
                // Blank targets and the user and org objects are never treated as dependencies.
                if (StringUtils.isBlank(replaceFormId) || ignoreBusinessList.contains(replaceFormId)) {
                    continue;
                }
                needCheckBusinessList.add(replaceFormId);
                // A rule that already carries new_data_number still counts as a dependency, but it
                // needs no replacement tip.
                if (replaceRegValue.containsKey(NEW_DATA_NUMBER)) {
                    continue;
                }
                //未选择的替换业务对象存储
                Set<DynamicObject> noChooseReplaceBusinessList = noChooseReplaceBusinessMap.getOrDefault(replaceFormId, new HashSet<>(8));
                noChooseReplaceBusinessList.add(dynamicObject);
                noChooseReplaceBusinessMap.put(replaceFormId, noChooseReplaceBusinessList);
            }
        }
        logger.info("已选择加载对象需检查的依赖项：{}", needCheckBusinessList);
        // Without any dependency from the selected rows, there is no tip.
        if (CollectionUtils.isEmpty(needCheckBusinessList)) {
            return null;
        }
        List<String> needTipList = new ArrayList<>(allBusinessObjMap.size());
        List<String> needTipReplaceList = new ArrayList<>(allBusinessObjMap.size());
        for (String needCheckBusiness : needCheckBusinessList) {
            // A dependency that is absent from the package can only be satisfied by replacement,
            // so only the replacement tip applies to it.
            if (!allBusinessObjMap.containsKey(needCheckBusiness)) {
                addNeedTipReplaceList(needCheckBusiness, noChooseReplaceBusinessMap, needTipReplaceList);
                continue;
            }
            //判断有没有被全选
            if (!selectBusinessObjMap.containsKey(needCheckBusiness) || selectBusinessObjMap.get(needCheckBusiness).size() != allBusinessObjMap.get(needCheckBusiness).size()) {
                // Being fully selected is judged by count: if an object has 3 rows and 2 are
                // selected, 2 does not equal 3, and its unselected rows are listed.
                List<DynamicObject> dynamicObjectList = allBusinessObjMap.get(needCheckBusiness);
                List<String> selectFileNameList = getFileNameList(selectBusinessObjMap.get(needCheckBusiness));
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    // A row is skipped when a selected row of the same object has the same
                    // sourcename, even if that row itself was not selected.
                    if (selectFileNameList.contains(dynamicObject.getString(ENTRY_SOURCE_NAME))) {
                        continue;
                    }
                    // Each tip reads as the row's seq followed by its object type, joined by the
                    // Chinese enumeration comma.
                    String tipInfo = dynamicObject.get(ENTRY_FIELD_SEQ) + "、" + dynamicObject.getString(ENTRY_FIELD_BUSINESS_OBJECT_TYPE);
                    needTipList.add(tipInfo);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(needTipList)) {
            //排个序，展示美观
            needTipList.sort(String::compareTo);
            return getCheckDependTipHintMsg(needTipList);
        }
        // The replacement tip is returned only when there is no missing-dependency tip.
        if (CollectionUtils.isNotEmpty(needTipReplaceList)) {
            needTipReplaceList.sort(String::compareTo);
            return getReplaceTipHintMsg(needTipReplaceList);
        }
        return null;
    }

    private static void addNeedTipReplaceList(String needCheckBusiness, Map<String, Set<DynamicObject>> noChooseReplaceBusinessMap, List<String> needTipReplaceList) {
        if (!noChooseReplaceBusinessMap.containsKey(needCheckBusiness)) {
            return;
        }
        Set<DynamicObject> noChooseReplaceBusinessList = noChooseReplaceBusinessMap.get(needCheckBusiness);
        for (DynamicObject noChooseReplaceBusiness : noChooseReplaceBusinessList) {
            String tipInfo = noChooseReplaceBusiness.get(ENTRY_FIELD_SEQ) + "、" + noChooseReplaceBusiness.getString(ENTRY_FIELD_BUSINESS_OBJECT_TYPE);
            // Duplicate tip strings are skipped, because one row can need replacement for several
            // absent targets.
            if (needTipReplaceList.contains(tipInfo)) {
                continue;
            }
            needTipReplaceList.add(tipInfo);
        }
    }

    /**
     * 提取文件名称集合
     *
     * @param businessObjList
     * @return
     */
    private static List<String> getFileNameList(List<DynamicObject> businessObjList) {
        // No selected rows for the object gives an empty list, so every row of that object is
        // tipped.
        if (CollectionUtils.isEmpty(businessObjList)) {
            return new ArrayList<>(1);
        }
        List<String> list = new ArrayList<>(businessObjList.size());
        for (DynamicObject dynamicObject : businessObjList) {
            list.add(dynamicObject.getString(ENTRY_SOURCE_NAME));
        }
        return list;
    }

    /**
     * 获取依赖对象列表提醒提示标题
     */
    public static String getCheckDependTitle() {
        return ResManager.loadKDString("温馨提示", "LoadPackageHelper_0", "imsc-iprm-business");
    }

    /**
     * 获取依赖对象列表提醒信息
     */
    private static String getCheckDependTipHintMsg(List<String> needTipList) {
        StringBuilder hintMsgBuilder = new StringBuilder();
        hintMsgBuilder.append(ResManager.loadKDString("检查到本次加载依赖以下业务对象，可能因缺少数据而加载失败。是否继续？", "LoadPackageHelper_1", "imsc-iprm-business"));
        for (String tip : needTipList) {
            // Each tip goes on its own line after the heading, separated by CRLF.
            hintMsgBuilder.append("\r\n");
            hintMsgBuilder.append(tip);
        }
        return hintMsgBuilder.toString();
    }

    /**
     * 获取业务替换提示提示信息
     */
    private static String getReplaceTipHintMsg(List<String> needTipList) {
        StringBuilder hintMsgBuilder = new StringBuilder();
        hintMsgBuilder.append(ResManager.loadKDString("检查到本次加载以下业务对象需要做替换关键值，否则可能加载失败。是否继续？", "LoadPackageHelper_2", "imsc-iprm-business"));
        for (String tip : needTipList) {
            hintMsgBuilder.append("\r\n");
            hintMsgBuilder.append(tip);
        }
        return hintMsgBuilder.toString();
    }

}
