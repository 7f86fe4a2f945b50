/*
 * Provides helpers for content package details. It fills in display names for the business objects
 * listed in a package JSON, reports a browse of a package through GcpManager, and splits bill
 * numbers that carry a trailing "@ContentType:" marker.
 */
package kd.imsc.cc.business.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;

public class NewResourceHelper {

    private static final Log logger = LogFactory.getLog(NewResourceHelper.class);

    public static String coverPInfoContent(String pInfoContent) {
        logger.info("业务对象多语言翻译|入参|{}", pInfoContent);
        if (StringUtils.isEmpty(pInfoContent)) {
            return pInfoContent;
        }
        // The JSON is read as a generic map, and only its "files" list is touched.
        Map<String, Object> mapData = SerializationUtils.fromJsonString(pInfoContent, Map.class);
        List<Map<String, Object>> contentList = (List) mapData.get("files");
        if(CollectionUtils.isEmpty(contentList)){
            return pInfoContent;
        }
        for (Map<String, Object> content : contentList) {
            // An entry without billName is logged and left unchanged.
            String businessNumber = (String) content.get("billName");
            if (StringUtils.isEmpty(businessNumber)) {
                logger.error("业务对象多语言翻译|存在业务对象编码为空|");
                continue;
            }
            try {
                // A metadata lookup that fails or returns null is logged, and that entry keeps its
                // old businessObjectType while the loop goes on.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(businessNumber);
                if (null == dataEntityType) {
                    logger.error("内容包详情查询|业务对象名称多语言翻译错误|结果为空");
                } else {
                    String businessName = dataEntityType.getDisplayName().toString();
                    content.put("businessObjectType",businessName);
                }
            } catch (Exception e) {
                logger.error("内容包详情查询|业务对象名称多语言翻译错误|", e);
            }

        }
        // The whole map, with the entries changed in place, is written back to JSON.
        return SerializationUtils.toJsonString(mapData, false);
    }

    public static void recordBrowseCount(String number) throws KdXkIprmException {
        if (StringUtils.isEmpty(number)) {
            // Both errors raised in this method use code 5002.
            throw new KdXkIprmException(ResManager.loadKDString("内容包编码不能为空", "NewResourceHelper_0", "imsc-iprm-business"), 5002);
        }
        Map<String, Object> header = new HashMap<>();
        header.put("number", number);
        BizOperationResult bizOperationResult = GcpManager.recordBrowseCount(header);
        // A null result and a result without success are both treated as failure, logged and
        // thrown.
        if (bizOperationResult != null && bizOperationResult.getSuccess()) {
            return;
        }
        logger.error("查询云内容详情浏览统计|失败结果|{}", JSON.toJSONString(bizOperationResult));
        throw new KdXkIprmException(ResManager.loadKDString("内容包统计异常", "NewResourceHelper_1", "imsc-iprm-business"), 5002);
    }

    /**
     * Example: "ABC@ContentType:2" gives "2", while "ABC" or an empty value gives the default "1".
     */
    public static String getContentTypeByBillNo(String billNo) {
        if (StringUtils.isEmpty(billNo)) {
            return "1";
        }
        String[] strings = billNo.split("@ContentType:");
        if (strings.length <= 1) {
            return "1";
        }
        // With more than one marker, only the part between the first and second marker is
        // returned.
        return strings[1];
    }

    /**
     * Example: "ABC@ContentType:2" gives "ABC", and a value without the marker is returned whole.
     */
    public static String getBillNoByBillNo(String billNo) {
        if (StringUtils.isEmpty(billNo)) {
            return billNo;
        }
        String[] strings = billNo.split("@ContentType:");
        return strings[0];
    }
}
