/*
 * Builds gateway URLs and obtains an access token from a parameter map holding url, appid,
 * userphone, secret and optional timeouts. The constructor rejects a map that lacks url, appid or
 * userphone. getFullUrl joins the base url, the TypeEnum path and an optional dynamic path, then
 * appends access_token. The token comes from two POSTs made in order: getAppToken exchanges appid
 * and secret for an app token, and login exchanges that app token and the user phone for the
 * access token, which is cached on the instance.
 */
package kd.imsc.cc.business.gcpmanage;

import com.alibaba.fastjson.JSON;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ai.util.JsonUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.exception.KdXkIprmException;
import kd.imsc.cc.common.utils.OkHttpUtils;

/**
 * GCP接口请求路径封装类
 *
 */
public class GcpApiBuilder {

    /**
     * 日志打印
     */
    private static Log logger = LogFactory.getLog(GcpApiBuilder.class);

    /**
     * 接口超时时间设置
     */
    private static final String DEFAULT_CONNECTION_TIMEOUT = "c_t";
    /**
     * Both constants are keys looked up in param, not timeout values; the fallbacks of 3000 and
     * 10000 are in the getters below.
     */
    private static final String DEFAULT_READ_TIMEOUT = "r_t";

    /**
     * 请求参数
     */
    private Map<String, Object> param;
    /**
     * 获取到的accesstoken
     */
    private String accessToken;

    public GcpApiBuilder(Map<String, Object> param) {
        if (null == param ||param.size()==0) {
            throw new KDBizException(ResManager.loadKDString("内容平台参数配置为空，请检查。","GcpApiBuilder_0", "imsc-cc", new Object[0]));
        }

        // 如果参数不全则直接返回异常
        if (StringUtils.isEmpty(String.valueOf(param.getOrDefault("url", "")))
                || StringUtils.isEmpty(String.valueOf(param.getOrDefault("appid", "")))
                || StringUtils.isEmpty(String.valueOf(param.getOrDefault("userphone", "")))) {
            throw new KDBizException(ResManager.loadKDString("内容平台参数配置不完整。","GcpApiBuilder_1", "imsc-cc", new Object[0]));
        }
        // The map is kept by reference, so later changes the caller makes to it are seen by this
        // builder.
        this.param = param;
    }

    /**
     * 获取 gcp url portal
     *
     * @return
     */
    public String getBaseUrl() {

        // 应用配置文件中的网关地址
        String baseUrl=String.valueOf(param.getOrDefault("url", ""));
        // 如果开发者不小心填写了弄个最后/则去掉
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        try {
            // When the JVM property gcp.ip is set, every occurrence of the url's host is replaced
            // by it, and replaceAll treats the host as a regular expression. A malformed url
            // throws inside the try and is ignored, which leaves the trimmed base url.
            String configGcp = System.getProperty("gcp.ip");
            if(StringUtils.isNotEmpty(configGcp)){
                URL url = new URL(baseUrl);
                String urlHost = url.getHost();
                baseUrl = baseUrl.replaceAll(urlHost,configGcp);
            }
        } catch (Exception e) {
        }
        logger.info("gcp host {}", baseUrl);
        return baseUrl;
    }

    /**
     * 获取接口全路径
     *
     * @param type
     * @return
     * @throws Exception
     */
    public String getFullUrl(TypeEnum type) throws Exception {
        return getFullUrl(type, "");
    }

    /**
     * 获取接口全路径
     *
     * @param type
     * @param dynamicPath 追加在接口路径后的动态路径
     * @return
     * @throws Exception
     */
    public String getFullUrl(TypeEnum type, String dynamicPath) throws Exception {
        return getFullUrl(type, dynamicPath,true);
    }

    /**
     * 获取接口全路径
     *
     * @param type
     * @param dynamicPath 追加在接口路径后的动态路径
     * @param isNeedToken 是否拼接access_token
     * @return
     * @throws Exception
     */
    private String getFullUrl(TypeEnum type, String dynamicPath, boolean isNeedToken) throws Exception {
        if (type == null) {
            // A null type returns the bare base url, with no path and no token.
            return this.getBaseUrl();
        }

        String url = String.format("%s%s", this.getBaseUrl(), type.getPath());
        if (!StringUtils.isEmpty(dynamicPath)) {
            // The dynamic path is joined with a slash: base B, type path P and dynamic path 7 give
            // B followed by P/7. No separator is added between B and P, so P has to carry its own
            // leading slash.
            url = String.format("%s/%s", url, dynamicPath);
        }
        if(isNeedToken){
            // 未获取过token时先获取并缓存
            if (StringUtils.isEmpty(accessToken)) {
                // The token is fetched once per builder and reused by later calls. Nothing here
                // refreshes it, so a long-lived builder keeps the first token.
                accessToken = this.getAccessToken();
            }

            return String.format("%s?access_token=%s", url, accessToken);
        }

        return url;
    }

    /**
     * 获取GCP 访问令牌
     *
     * @return
     * @throws Exception
     */
    public String getAccessToken() throws Exception {
        // The app token has to be obtained first, because login sends it along with the user
        // phone.
        String appToken = this.getAppToken();
        return login(appToken);
    }

    /**
     * 获取应用级别token
     *
     * @return
     * @throws Exception
     */
    private String getAppToken() throws Exception {

        String baseUrl = this.getBaseUrl();
        String appId = String.valueOf(param.getOrDefault("appid", ""));
        String secret = String.valueOf(param.getOrDefault("secret", ""));
        // 应用配置文件中的网关地址
        String url = String.format("%s%s", baseUrl, TypeEnum.URL_APPTOKEN.getPath());

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");

        GcpModel.AppTokenParam param = new GcpModel.AppTokenParam();
        param.setAppId(appId);
        param.setAppSecuret(secret);

        logger.info("getAppToken|url:{}|header:{}|appId:{}", url, JSON.toJSONString(header), appId);
        long startTime = System.currentTimeMillis();
        // The body is an AppTokenParam encoded by JsonUtil, carrying the appid and the secret.
        String result = OkHttpUtils.postJsonRequest(url, header, JsonUtil.encodeToString(param));

        logger.info("getAppToken耗时：{}ms", System.currentTimeMillis() - startTime);
        logger.info("result empty {}", StringUtils.isEmpty(result));
        if (!StringUtils.isEmpty(result)) {
            // A usable reply has a non-empty data object with a non-empty app_token. Any other
            // reply, including an empty body, falls through to the exception with code 5000.
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);
            if (null !=resultMap &&!resultMap.isEmpty()&& resultMap.get("data") != null) {
                 Map<String,String> resultData = (Map<String, String>)resultMap.get("data");
                 if(null != resultData && !resultData.isEmpty()&& StringUtils.isNotEmpty(resultData.get("app_token"))){
                     return resultData.get("app_token");
                 }

            }
        }
        throw new KdXkIprmException(ResManager.loadKDString("token获取异常","GcpApiBuilder_2", "imsc-cc", new Object[0]),5000);
    }

    /**
     * 获取Token访问
     *
     * @param appToken
     * @return
     * @throws Exception
     */
    private String login(String appToken) throws Exception {

        String baseUrl = this.getBaseUrl();
        String user = String.valueOf(param.getOrDefault("userphone", ""));
        // 应用配置文件中的网关地址
        String url = String.format("%s%s", baseUrl, TypeEnum.URL_LOGIN.getPath());
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");

        GcpModel.LoginParam param = new GcpModel.LoginParam();
        param.setUser(user);
        param.setApptoken(appToken);

        logger.info("getAccessToken|url:{}|header:{}|user:{}", url, JSON.toJSONString(header), user);
        long startTime = System.currentTimeMillis();
        String result = OkHttpUtils.postJsonRequest(url, header, JsonUtil.encodeToString(param));

        logger.info("getAccessToken耗时：{}ms", System.currentTimeMillis() - startTime);
        logger.info("result2 empty {}", StringUtils.isEmpty(result));
        if (!StringUtils.isEmpty(result)) {
            Map<String, Object> resultMap = SerializationUtils.fromJsonString(result, Map.class);
            if (null !=resultMap &&!resultMap.isEmpty()&& resultMap.get("data") != null) {
                Map<String,String> resultData = (Map<String, String>)resultMap.get("data");
                // The reply has the same shape as the app token reply, but the field read here is
                // access_token.
                if(null != resultData && !resultData.isEmpty()&& StringUtils.isNotEmpty(resultData.get("access_token"))){
                    return resultData.get("access_token");
                }

            }
        }
        throw new KdXkIprmException(ResManager.loadKDString("token登录异常","GcpApiBuilder_3", "imsc-cc", new Object[0]),5000);
    }

    /**
     * 获取配置连接超时时间
     *
     * @return
     */
    public int getConfigConnectTime() {
        // The value is cast to int, so it has to be stored as an Integer; a missing key gives 3000
        // ms.
        return param.get(DEFAULT_CONNECTION_TIMEOUT) == null ? 3000 : (int) param.get(DEFAULT_CONNECTION_TIMEOUT);
    }

    /**
     * 获取配置读取超时时间
     *
     * @return
     */
    public int getConfigReadTime() {
        // A missing key gives 10000 ms, and the same Integer requirement applies.
        return param.get(DEFAULT_READ_TIMEOUT) == null ? 10000 : (int) param.get(DEFAULT_READ_TIMEOUT);
    }

}
