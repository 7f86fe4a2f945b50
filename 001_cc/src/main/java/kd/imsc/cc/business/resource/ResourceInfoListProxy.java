/*
 * Fetches a content package's details from GcpManager by package number and turns them into values
 * for a form. getInfoData is the single lookup, and the other three methods go through it.
 * getPkUrl picks out the package file URL. load combines a cc_resourcenew record with a per-file
 * map that getEntryInfo builds from the same lookup. Failures surface as KdXkIprmException with
 * code 1001.
 */
package kd.imsc.cc.business.resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.exception.KdXkIprmException;

public class ResourceInfoListProxy {
    /**
     * An empty number throws. A null result, or data that is not a map, gives a new empty map. An
     * unsuccessful result throws with its error description formatted into the message.
     */
    public static Map<String, Object> getInfoData(String number) throws KdXkIprmException {
        if (StringUtils.isEmpty(number)) {
            throw new KdXkIprmException(ResManager.loadKDString("错误提示：内容包编码为空。", "ResourceInfoListProxy_0", "imsc-cc", new Object[0]), 1001);
        }
        Map<String, Object> header = new HashMap<>();
        header.put("pkgNum", number);
        BizOperationResult bizOperationResult = GcpManager.getDetail(header);
        if (bizOperationResult == null) {
            return new HashMap<>();
        }
        if (!bizOperationResult.getSuccess()) {
            throw new KdXkIprmException(String.format(ResManager.loadKDString("错误提示:%s", "ResourceInfoListProxy_1", "imsc-cc", new Object[0]), bizOperationResult.getErrorDesc()), 1001);
        }
        Object data = bizOperationResult.getData();
        if (data != null && (data instanceof Map)) {
            return (Map) data;
        }
        return new HashMap<>();
    }

    /**
     * Only null is screened here; an empty bill number still reaches getInfoData and throws. The
     * result is null both when the key is absent and when it maps to null.
     */
    public static Object getPkUrl(String billNo) throws KdXkIprmException {
        if (billNo == null) {
            return null;
        }
        Map<String, Object> dataMap = getInfoData(billNo);
        if (!dataMap.containsKey("pkgFileUrl")) {
            return null;
        }
        return dataMap.get("pkgFileUrl");
    }

    /**
     * A null selection gives null and a missing record gives an empty map; otherwise five
     * form_key_ entries are filled. A blank billno on the record makes getEntryInfo throw.
     */
    public static Map<String, Object> load(ListSelectedRow content, String attachmentUrl) throws KdXkIprmException {
        if (content == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", "=", content.getPrimaryKeyValue());
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("cc_resourcenew", "id,name,version,billno,entryentity,entryentity.sourcename,entryentity.businessobjecttype", new QFilter[]{qFilter});
        Map<String, Object> params = new HashMap<>();
        if (dy == null) {
            return params;
        }
        params.put("form_key_attachment", attachmentUrl);
        params.put("form_key_name", dy.getString("name"));
        params.put("form_key_version", dy.getString("version"));
        params.put("form_key_billno", dy.getString("billno"));
        params.put("form_key_entryinfo", getEntryInfo(dy));
        return params;
    }

    /**
     * Calls getInfoData with the record's billno. packageInfoContent is a JSON string whose files
     * array maps each fileName to its businessObjectType. When two files share a name, the later
     * one wins.
     */
    private static Map<String, String> getEntryInfo(DynamicObject dy) throws KdXkIprmException {
        Map<String, String> billNameMap = new HashMap<>();
        Map<String, Object> dataMap = getInfoData(dy.getString("billno"));
        String packStr = StringUtils.getStringValue(dataMap.get("packageInfoContent"));
        if (!StringUtils.isEmpty(packStr)) {
            Map<String, Object> mapData = SerializationUtils.fromJsonString(packStr, Map.class);
            List<Map<String, String>> contentList = (List) mapData.get("files");
            if (contentList != null) {
                for (Map<String, String> content : contentList) {
                    billNameMap.put(content.get("fileName"), content.get("businessObjectType"));
                }
            }
        }
        return billNameMap;
    }
}
