/*
 * Reads the one gcp_config parameter row from the cc_parameter entity, decrypts its paramvalue and
 * returns the decoded JSON fields as a map. Every exit returns the same mutable HashMap and never
 * null, so callers can look up keys without a null check.
 */
package kd.imsc.cc.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.EncryptUtils;

public class DataOfferHelper {

    private static final Log LOGGER = LogFactory.getLog(DataOfferHelper.class);

    private static final String GCP_KEY = "gcp_config";

    private static final String GCP_DECRYPT_KEY = "GCP_DATA";

    //获取云内容配置信息
    public static Map<String, Object> getGcpConfigInfo() {
        Map<String, Object> respMap = new HashMap<>();
        QFilter qFilter = new QFilter("paramkey", "=", GCP_KEY);
        String fields = "paramvalue";
        DynamicObject[] values = BusinessDataServiceHelper.load("cc_parameter", fields, qFilter.toArray());
        // Both a null result and a zero-length array fall through to an empty map.
        if (values == null) {
            return respMap;
        } else if (values.length > 0) {
            // 只取第一条参数配置
            DynamicObject value = values[0];
            if (value != null) {
                String valueStr = value.getString("paramvalue");
                if (!StringUtils.isEmpty(valueStr)) {
                    try {
                        // The value is decrypted with GCP_DECRYPT_KEY, so anything stored with
                        // another key fails here and yields an empty map.
                        String decrypt = EncryptUtils.decrypt(GCP_DECRYPT_KEY, valueStr);
                        LOGGER.info("decrypt gcp config success");
                        JSONObject decMap = JSON.parseObject(decrypt);
                        // If the decrypted text parses to null, putAll throws, and the catch below
                        // turns that into an empty map as well.
                        respMap.putAll(decMap);
                    } catch (Exception e) {
                        // 解密或解析失败时返回空配置
                    }
                }
            }
        }
        // When the branch above fails partway, the map is still empty, because putAll is the last
        // step of the try.
        return respMap;
    }

}
