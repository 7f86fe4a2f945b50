/*
 * Builds signed requests for the remote content platform: getGcpDigestApiBuilder loads and
 * decrypts the connection settings, doPostDigest or doGetDigest produce HMAC-SHA256-signed headers
 * or a query string, and getFullUrl joins the base URL with an API path. Settings come from a
 * system property first (tenant-specific key, then generic), otherwise from the first cc_parameter
 * row keyed gcp_digest_config. Both signing paths hash body, timestamp and a fresh UUID nonce in
 * that order with the configured public key. The only instance state is the GcpDigestApiParam set
 * by the factory; a builder made with the plain constructor has none until setGcpDigestApiParam is
 * called.
 */
package kd.imsc.cc.business.iprm.gcpapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.imsc.cc.common.constants.iprm.model.GcpApiType;

/**
 * GCP Digest 签名构造器
 * <p>
 * GCP摘要计算说明：<br/>
 * signatureString = Body+Timestamp+SignatureNonce<br/>
 * signature=HmacSHA256 (signatureString，AppPublicKey)<br/>
 * 其中，<br/>
 * 1、Body为 Request Body（Content-Body）的Json String<br/>
 * 2、Timestamp为请求时刻时间戳，保留秒精度，格式为yyyy-MM-dd HH:mm:ss<br/>
 * 3、SignatureNonce为数字签名随机数，每次调用时的SignatureNonce要保持随机性<br/>
 * 4、AppPublicKey为API调用凭证<br/>
 */
public class GcpDigestApiBuilder {
	private static final Log logger = LogFactory.getLog(GcpDigestApiBuilder.class);

	// 时间戳的时间格式
	private static final String SIGNATUR_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Key passed to EncryptUtils.decrypt for both the system-property and the cc_parameter
	 * configuration.
	 */
	private static final String GCP_DECRYPT_KEY = "GCP_DATA";
	/**
	 * Generic property name; a variant prefixed with the tenant code and an underscore is tried
	 * first.
	 */
	private static final String GCP_ENV_CONFIG_KEY = "gcp.env.config";

	private GcpDigestApiParam gcpDigestApiParam;

	/**
	 * 根据摘要认证配置信息生成gcp api builder
	 *
	 * @return gcp api builder
	 */
	public static GcpDigestApiBuilder getGcpDigestApiBuilder() {
		// The configuration is reloaded and decrypted on every call, so each request sees the
		// current settings.
		Map<String, Object> param = getGcpDigestConfigInfo();
		if (param.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("云内容平台摘要认证参数配置信息为空",
							"GcpDigestApiBuilder_0", "bos-ext-imsc-business"));
		}
		// url, appid, publickey and userphone are required; accountId is optional and defaults to
		// the empty string.
		if (StringUtils.isEmpty(String.valueOf(param.getOrDefault("url", "")))
				|| StringUtils.isEmpty(String.valueOf(param.getOrDefault("appid", "")))
				|| StringUtils.isEmpty(String.valueOf(param.getOrDefault("publickey", "")))
				|| StringUtils.isEmpty(String.valueOf(param.getOrDefault("userphone", "")))) {
			throw new KDBizException(
					ResManager.loadKDString("云内容平台摘要认证参数配置信息不完整",
							"GcpDigestApiBuilder_1", "bos-ext-imsc-business"));
		}
		GcpDigestApiParam gcpDigestApiParam = new GcpDigestApiParam();
		gcpDigestApiParam.setUrl(String.valueOf(param.getOrDefault("url", "")));
		gcpDigestApiParam.setAppId(String.valueOf(param.getOrDefault("appid", "")));
		gcpDigestApiParam.setPublicKey(String.valueOf(param.getOrDefault("publickey", "")));
		gcpDigestApiParam.setUserPhone(String.valueOf(param.getOrDefault("userphone", "")));
		gcpDigestApiParam.setAccountId(String.valueOf(param.getOrDefault("accountId", "")));

		GcpDigestApiBuilder gcpDigestApiBuilder = new GcpDigestApiBuilder();
		gcpDigestApiBuilder.setGcpDigestApiParam(gcpDigestApiParam);
		return gcpDigestApiBuilder;
	}

	/**
	 * The caller must send a body that serializes to the same JSON text signed here, because the
	 * signature covers that exact string. The timestamp has second precision and the nonce is a
	 * new random UUID per call.
	 */
	public Map<String, String> doPostDigest(Map<String, Object> body) {
		// 这次接口调用的时间戳
		String timestamp = DateUtil.convertToStr(SIGNATUR_TIME_FORMAT, new Date());
		// 每次请求唯一，所以取一次UUID就行了
		String uuid = UUID.randomUUID().toString();

		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json");
		header.put("appId", gcpDigestApiParam.getAppId());
		header.put("timestamp", timestamp);
		header.put("signatureNonce", uuid);
		header.put("usertype", "Mobile");
		header.put("accountId", gcpDigestApiParam.getAccountId());
		header.put("user", gcpDigestApiParam.getUserPhone());

		// A null or empty body is signed as a fresh empty map; the caller's own map reference is
		// not replaced.
		if (null == body || body.isEmpty()) {
			// 构建一个body对象
			body = new HashMap<>();
		}
		String toJson = OpenJsonUtil.toJson(body);
		// 获得签名所需的字符串
		StringBuilder sb = getSignatureString(toJson, timestamp, uuid);
		// 计算签名
		String encyptString = hmacSHA256(sb.toString(), gcpDigestApiParam.getPublicKey());
		header.put("signature", encyptString);
		return header;
	}

	/**
	 * get请求Map已不是header参数,而是Url入参
	 * <p>
	 * 需要在url中增加固定参数appId,user,signatureNonce,usertype,accountId,timestamp,signature<br/>
	 * 其中signature为数字签名，计算方法同post
	 */
	public String doGetDigest(Map<String, Object> parameters) {
		// The result starts with '?' and is appended directly to the full URL. Fixed fields come
		// first, then the signature, then the encoded parameters, then the comma-joined list of
		// parameter names.
		StringBuilder url = new StringBuilder();
		url.append("?appId=").append(gcpDigestApiParam.getAppId());
		url.append("&user=").append(gcpDigestApiParam.getUserPhone());

		// 这次接口调用的时间戳
		String timestamp = DateUtil.convertToStr(SIGNATUR_TIME_FORMAT, new Date());
		// 每次请求唯一，所以取一次UUID就行了
		String uuid = UUID.randomUUID().toString();
		url.append("&signatureNonce=").append(uuid);
		url.append("&usertype=").append("Mobile");
		url.append("&accountId=").append(gcpDigestApiParam.getAccountId());

		// The timestamp is URL-encoded in the query (its space and colons are escaped) but signed
		// in raw form below.
		url.append("&timestamp=").append(URLEncoder.encode(timestamp));
		if (null == parameters || parameters.isEmpty()) {
			parameters = new HashMap<>();
		}
		// 获得get参数字符串，与url拼接
		String content = mapToUrl(parameters);
		// The signature covers the unencoded key=value string while the URL carries the encoded
		// one. All three strings iterate the same unmodified map, so their key order matches: for
		// keys a=1 and b="x y", content is "a=1&b=x y", the encoded form "a=1&b=x+y" and the key
		// list "a,b", in whatever order the map yields.
		String contentEncode = mapToUrlAndEncode(parameters);
		String parametersKey = getMapKey(parameters);
		// 获得签名所需字符串
		StringBuilder sb = getSignatureString(content, timestamp, uuid);
		// 获得签名
		String encyptString = hmacSHA256(sb.toString(), gcpDigestApiParam.getPublicKey());
		url.append("&").append("signature").append("=").append(encyptString);
		url.append("&").append(contentEncode);
		// The key list is appended only when the map has entries.
		if (StringUtils.isNotEmpty(parametersKey)) {
			url.append("&").append("parameters").append("=").append(parametersKey);
		}
		return url.toString();
	}

	private static String mapToUrlAndEncode(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry
				: map.entrySet()) {
			// Values go through String.valueOf, so a null value appears as "null"; the
			// single-argument encode uses the platform default charset.
			sb.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue())));
		}
		// substring(1) drops the '&' written before the first pair.
		return sb.substring(1);
	}

	private static String mapToUrl(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry
				: map.entrySet()) {
			sb.append("&").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return sb.substring(1);
	}

	private static String getMapKey(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry
				: map.entrySet()) {
			sb.append(",").append(entry.getKey());
		}
		// substring(1) drops the leading comma.
		return sb.substring(1);
	}


	/**
	 * get或者post请求计算签名时，需要传body，但get请求没有body，所以将前面所有参数返回作为签名字符串
	 */
	private static StringBuilder getSignatureString(String body, String datetimeString, String signatureNonce) {
		// The order body, timestamp, nonce is part of the signature scheme; changing it changes
		// every signature produced.
		StringBuilder sb = new StringBuilder();
		sb.append(body);
		sb.append(datetimeString);
		sb.append(signatureNonce);
		return sb;
	}


	/**
	 * hmacSHA256 加密
	 */
	public static String hmacSHA256(String data, String key) {
		try {
			// Output is lowercase hex, two characters per byte, so 64 characters for the 32-byte
			// HMAC. On any exception, for example a null key, it logs and returns null.
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
			sha256_HMAC.init(secret_key);
			byte[] array = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte item : array) {
				// Or-ing with 0x100 forces three hex digits so a leading zero survives, and
				// substring(1, 3) keeps the last two: byte 0x0A gives 0x10A, "10a", then "0a".
				sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
			}
			return sb.toString();
		} catch (Exception e) {
			logger.error("签名错误：", e);
			return null;
		}

	}

	private static Map<String, Object> getGcpDigestConfigInfo() {
		Map<String, Object> respMap = new HashMap<>();
		// 取MC
		String configByMc = getGcpConfigByMc();
		if (StringUtils.isNotBlank(configByMc)) {
			String decrypt = EncryptUtils.decrypt(GCP_DECRYPT_KEY, configByMc);
			logger.info(" mc decrypt config loaded");
			JSONObject decMap = JSON.parseObject(decrypt);
			respMap.putAll(decMap);
			return respMap;
		}
		// 从cc_parameter查找摘要认证信息，只取第一条
		QFilter qFilter = new QFilter("paramkey", "=", "gcp_digest_config");
		String fields = "paramvalue";
		// Only the first row is used if several match. No row, a blank value or a failed
		// decryption all return an empty map, which getGcpDigestApiBuilder reports as empty
		// configuration.
		DynamicObject[] values = BusinessDataServiceHelper.load("cc_parameter", fields, qFilter.toArray());
		if (values == null) {
			return respMap;
		}
		if (values.length > 0) {
			DynamicObject value = values[0];
			if (value != null) {
				String valueStr = value.getString("paramvalue");
				if (!StringUtils.isEmpty(valueStr)) {
					try {
						String decrypt = EncryptUtils.decrypt(GCP_DECRYPT_KEY, valueStr);
						logger.info("local decrypt config loaded");
						JSONObject decMap = JSON.parseObject(decrypt);
						respMap.putAll(decMap);
						return respMap;
					} catch (Exception e) {
						return respMap;
					}
				}
			}
		}
		return respMap;
	}

	private static String getGcpConfigByMc() {
		// For tenant code t1 this looks up "t1_gcp.env.config" first, then falls back to
		// "gcp.env.config".
		String key = String.format("%s_%s", RequestContext.get().getTenantCode(), GCP_ENV_CONFIG_KEY);
		String config = System.getProperty(key);
		if (StringUtils.isNotEmpty(config)) {
			return config;
		}
		return System.getProperty(GCP_ENV_CONFIG_KEY);
	}

	/**
	 * 获取基础url
	 */
	public String getBaseUrl() {
		// A trailing slash is removed so API paths, which begin with '/', join without a doubled
		// slash.
		String baseUrl = String.valueOf(gcpDigestApiParam.getUrl());
		if (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		// 配置了gcp.ip时替换url中的主机
		try {
			// When gcp.ip is set, every occurrence of the URL's host text is replaced by it.
			// Parsing failures are ignored and the base URL is kept as it was.
			String config_gcp = System.getProperty("gcp.ip");
			if (kd.bos.util.StringUtils.isNotEmpty(config_gcp)) {
				URL url = new URL(baseUrl);
				String urlHost = url.getHost();
				baseUrl = baseUrl.replaceAll(urlHost, config_gcp);
			}
		} catch (Exception e) {
		}
		logger.info("gcp host {}", baseUrl);
		return baseUrl;
	}

	/**
	 * 获取完整的url
	 */
	public String getFullUrl(GcpApiType type) {
		// A null type yields the base URL alone; otherwise the type's path is appended unchanged.
		if (type == null) {
			return getBaseUrl();
		}
		return String.format("%s%s", getBaseUrl(), type.getPath());
	}

	/**
	 * Decrypted settings: publicKey is the HMAC key, userPhone is sent as the user field, and
	 * accountId may be empty.
	 */
	public static class GcpDigestApiParam {
		private String url;
		private String appId;
		private String publicKey;
		private String userPhone;
		private String accountId;

		public String getAccountId() {
			return accountId;
		}

		public void setAccountId(String accountId) {
			this.accountId = accountId;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getPublicKey() {
			return publicKey;
		}

		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}

		public String getUserPhone() {
			return userPhone;
		}

		public void setUserPhone(String userPhone) {
			this.userPhone = userPhone;
		}
	}

	public GcpDigestApiParam getGcpDigestApiParam() {
		return gcpDigestApiParam;
	}

	public void setGcpDigestApiParam(GcpDigestApiParam gcpDigestApiParam) {
		this.gcpDigestApiParam = gcpDigestApiParam;
	}
}
