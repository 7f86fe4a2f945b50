/*
 * Sends GET and JSON POST requests to the GCP service for an endpoint chosen by a TypeEnum
 * constant. Each call reads the GCP settings again, builds a GcpApiBuilder from them to get the
 * full URL, and merges in the base parameters returned by the inherited baseReqParams. For
 * endpoints flagged isRecTenant it also adds rec_tenant. It times the HTTP round trip and hands
 * the raw response to the inherited parseHttpResp, which fills the result. Any exception becomes a
 * failed result with error code 99, so callers always get a result object back.
 */
package kd.imsc.cc.business.gcpmanage;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.util.StringUtils;
import kd.imsc.cc.business.helper.DataOfferHelper;
import kd.imsc.cc.business.iprm.gcpapi.AbstractGcpBridgeManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.utils.OkHttpUtils;

public class GcpTokenManager extends AbstractGcpBridgeManager<TypeEnum> {

    private static final Log logger = LogFactory.getLog(GcpTokenManager.class);

    /**
     * Settings are fetched on every call and never cached here, so a change to the configuration
     * applies to the next request.
     */
    private static Map<String, Object> getSysSetting() {
        return DataOfferHelper.getGcpConfigInfo();
    }

    private static GcpApiBuilder getBuilder() {
        Map<String, Object> param = getSysSetting();
        return new GcpApiBuilder(param);
    }

    /**
     * 重载父类通用Get请求，只进行传递参数拼接，通用处理结果
     */
    @Override
    public BizOperationResult baseGcpRequestByGet(Map<String, Object> params, TypeEnum typeEnum){
        // startTime covers the whole method, including building the config and the URL; gcpTime
        // stays 0 if an exception occurs before the HTTP call.
        long startTime = System.currentTimeMillis();
        long gcpTime = 0;
        // The result starts as a failure; only parseHttpResp can turn it into a success.
        BizOperationResult result = new BizOperationResult(false);
        try{
            GcpApiBuilder gcpApiBuilder = getBuilder();

            String url = gcpApiBuilder.getFullUrl(typeEnum);
            //业务参数
            params.putAll(baseReqParams());
            StringBuilder builder = new StringBuilder(url);
            // Each entry is appended as text from its toString, for example {page=1} adds
            // "&page=1" to the URL.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                builder.append(String.format("&%s=%s", entry.getKey(), entry.getValue()));
            }
            // Only flagged endpoints get rec_tenant, and a null or empty tenant string is left
            // out.
            if (typeEnum.isRecTenant()) {
                String tenantInfo = recordTenantInfo();
                if (StringUtils.isNotEmpty(tenantInfo)) {
                    builder.append(String.format("&%s=%s", "rec_tenant", tenantInfo));
                }
            }
            url = builder.toString();
            logger.info("Http get|Url：{}", url);

            // gcpTime measures only the network call, so it can be compared with the total time to
            // see how long the local work took.
            long gcpStartTime = System.currentTimeMillis();
            String resultPost = OkHttpUtils.getRequest(url);
            gcpTime = System.currentTimeMillis() - gcpStartTime;
            parseHttpResp(resultPost, result, url);

        }catch (Exception ex){
            // Parsing errors also end up here, because parseHttpResp is inside the try block.
            logger.error(typeEnum.getName(), ex);
            result.setErrorCode(99);
            // The description is the endpoint name and the exception message, separated by a
            // space.
            result.setErrorDesc(String.format("%1$s %2$s", typeEnum.getName(), ex.getMessage()));
        }
        // Both timings are logged on success and on failure.
        logger.info("{}|gcp功能请求耗时：{}ms|总耗时：{}ms", typeEnum.getPath(), gcpTime, System.currentTimeMillis()-startTime);
        logger.info("Gcp request finish");
        return result;
    }


    /**
     * 重载父类通用Post请求，只进行传递参数拼接，通用处理结果
     */
    @Override
    public BizOperationResult baseGcpRequestByPostJson(Map<String, Object> params, TypeEnum typeEnum){

        long startTime = System.currentTimeMillis();
        long gcpTime = 0;
        BizOperationResult result = new BizOperationResult(false);
        try{
            GcpApiBuilder gcpApiBuilder = getBuilder();

            String url = gcpApiBuilder.getFullUrl(typeEnum);
            //业务参数
            Map<String, String> baseParamMap = baseReqParams();
            // Unlike GET, base parameters are nested under the key "base" rather than flattened,
            // and any existing "base" entry from the caller is replaced.
            params.put("base", baseParamMap);
            if (typeEnum.isRecTenant()) {
                String tenantInfo = recordTenantInfo();
                if (StringUtils.isNotEmpty(tenantInfo)) {
                    // This runs after baseParamMap was put into params, but because it is the same
                    // map object, rec_tenant still appears in the JSON body.
                    baseParamMap.put("rec_tenant", tenantInfo);
                }
            }
            logger.info("Http Post|Url：{}|header：{}|parameter {}", url, null, OpenJsonUtil.toJson(params));
            long gcpStartTime = System.currentTimeMillis();
            // No headers are sent. The body is serialised with fastjson, while the log above uses
            // OpenJsonUtil.
            String resultPost = OkHttpUtils.postJsonRequest(url, null, JSONObject.toJSONString(params));
            gcpTime = System.currentTimeMillis() - gcpStartTime;
            parseHttpResp(resultPost, result, url);

        }catch (Exception ex){
            logger.error(typeEnum.getName(), ex);
            result.setErrorCode(99);
            // The description here uses a comma separator, while GET uses a space.
            result.setErrorDesc(String.format("%1$s,%2$s", typeEnum.getName(), ex.getMessage()));
        }
        logger.info("{}|gcp功能请求耗时：{}ms|总耗时：{}ms", typeEnum.getPath(), gcpTime, System.currentTimeMillis()-startTime);
        logger.info("Gcp request finish");
        return result;
    }
}
