/*
 * Fetches the version new-feature push information from the gateway and wraps it as a
 * CustomApiResult for the open API. Parameters are checked first (a non-null map with a non-empty
 * md5 string) and then passed unchanged to GCPBaseManager. Every failure path returns status code
 * 99.
 */
package kd.imsc.cc.business.gcpmanage;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

/**
 * 基础平台处理类
 *
 */
public class BasicPlatformManager {

    /**
     * 获取版本新特性推送信息动态
     */
    public static CustomApiResult<Map<String, Object>> getFeaturePushInfo(Map<String, Object> params) {
        if (null == params) {
            return CustomApiResult.fail("99", ResManager.loadKDString("参数不能为空", "BasicPlatformManager_0", "imsc-cc", new Object[0]));
        }
        String md5 = (String) params.get("md5");
        if (null == md5 || md5.isEmpty()) {
            return CustomApiResult.fail("99", ResManager.loadKDString("md5参数为空，请勿传空字符串。", "BasicPlatformManager_1", "imsc-cc", new Object[0]));
        }
        try {
            BizOperationResult bizOperationResult = GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_GET_FEATURE_LIST);
            if (null == bizOperationResult) {
                return CustomApiResult.fail("99", ResManager.loadKDString("请求结果为空", "BasicPlatformManager_2", "imsc-cc", new Object[0]));
            }
            if (!bizOperationResult.getSuccess()) {
                // A failed gateway call keeps the gateway's own error text instead of a local
                // message.
                return CustomApiResult.fail("99", bizOperationResult.getErrorDesc());
            }
            CustomApiResult<Map<String, Object>> customApiResult = new CustomApiResult();
            customApiResult.setStatus(true);
            if (null != bizOperationResult.getData()) {
                // The data is round-tripped through a JSON string to turn whatever object the
                // gateway returned into a plain Map. Null data leaves the result's data unset
                // while the status stays true.
                customApiResult.setData(JSONObject.parseObject(JSONObject.toJSONString(bizOperationResult.getData()), Map.class));
            }
            return customApiResult;

        } catch (Exception e) {
            return CustomApiResult.fail("99", ResManager.loadKDString("获取版本新特性推送信息异常。", "BasicPlatformManager_3", "imsc-cc", new Object[0]));
        }
    }
}
