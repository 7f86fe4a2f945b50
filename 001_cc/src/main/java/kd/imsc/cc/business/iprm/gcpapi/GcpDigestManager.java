/*
 * Performs signed GET and JSON POST calls to the remote platform and returns a BizOperationResult
 * for each. Each call builds a fresh GcpDigestApiBuilder, adds the base request parameters,
 * optionally records tenant information first, signs the request, sends it through OkHttpUtils and
 * parses the reply with parseHttpResp. GET sends the base fields as flat query parameters, while
 * POST nests them under a "base" key in the JSON body. Errors come back in the result with code 99
 * instead of being thrown, and timings are logged.
 */
package kd.imsc.cc.business.iprm.gcpapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.constants.iprm.model.GcpApiType;
import kd.imsc.cc.common.utils.OkHttpUtils;

/**
 * 执行GCP请求管理类
 */
public class GcpDigestManager extends AbstractGcpBridgeManager<GcpApiType> {

	private static final Log logger = LogFactory.getLog(GcpDigestManager.class);

	/**
	 * Wraps a raw path in a GcpApiType with a fixed GET label and delegates.
	 */
	public BizOperationResult baseGcpRequestByGet(Map<String, Object> param, String path) {
		return baseGcpRequestByGet(param,
				new GcpApiType(
						new MultiLangEnumBridge(
								ResManager.loadKDString("GET请求",
										"GcpDigestManager_0", "imsc-cc"),
								"GcpDigestManager_1",
								"imsc-iprm-business"),
						path));
	}

	@Override
	public BizOperationResult baseGcpRequestByGet(Map<String, Object> param, GcpApiType gcpApiType) {
		long startTime = System.currentTimeMillis();
		long gcpTime = 0L;
		BizOperationResult result = new BizOperationResult(false);
		// A non-null param is modified in place, since base fields and rec_tenant are merged into
		// the caller's map.
		if (null == param) {
			param = new HashMap<>(10);
		}
		if (null == gcpApiType) {
			result.setErrorCode(99);
			result.setErrorDesc(ResManager.loadKDString("请求API类型不能为空。",
					"GcpDigestManager_1", "imsc-cc"));
			return result;
		}

		try {
			GcpDigestApiBuilder gcpDigestApiBuilder = GcpDigestApiBuilder.getGcpDigestApiBuilder();
			String url = gcpDigestApiBuilder.getFullUrl(gcpApiType);
			// Base fields share the query namespace, so a caller key with the same name, such as
			// lang, is overwritten.
			param.putAll(baseReqParams());

			//是否需要上传租户信息
			if (gcpApiType.isRecTenant()) {
				String tenantInfo = recordTenantInfo();
				if (StringUtils.isNotEmpty(tenantInfo)) {
					param.put("rec_tenant", tenantInfo);
				}
			}

			url = url + gcpDigestApiBuilder.doGetDigest(param);
			logger.info("Http Get|Url：{}", url);
			long gcpStartTime = System.currentTimeMillis();
			String resultPost = OkHttpUtils.getRequest(url);
			// gcpTime stays 0 if an exception occurs before the response arrives, so the log then
			// shows only the total time.
			gcpTime = System.currentTimeMillis() - gcpStartTime;
			parseHttpResp(resultPost, result, url);
		} catch (Exception ex) {
			logger.error(gcpApiType.getName(), ex);
			result.setErrorCode(99);
			result.setErrorDesc(String.format("%1$s %2$s", gcpApiType.getName(),
					ex.getMessage()));
		}
		logger.info("{}|gcp功能请求耗时：{}ms|总耗时：{}ms",
				gcpApiType.getPath(),
				gcpTime,
				(System.currentTimeMillis() - startTime));
		logger.info("Gcp request finish");
		return result;
	}


	public BizOperationResult baseGcpRequestByPostJson(Map<String, Object> param, String path) {
		return baseGcpRequestByPostJson(param,
				new GcpApiType(
						new MultiLangEnumBridge(
								ResManager.loadKDString("POST请求",
										"GcpDigestManager_2", "imsc-cc"),
								"GcpDigestManager_2",
								"imsc-iprm-business"),
						path));
	}

	@Override
	public BizOperationResult baseGcpRequestByPostJson(Map<String, Object> param, GcpApiType gcpApiType) {
		long startTime = System.currentTimeMillis();
		long gcpTime = 0L;
		BizOperationResult result = new BizOperationResult(false);
		if (null == param) {
			param = new HashMap<>(10);
		}
		if (null == gcpApiType) {
			result.setErrorCode(99);
			result.setErrorDesc(ResManager.loadKDString("请求API类型不能为空。",
					"GcpDigestManager_1", "imsc-cc"));
			return result;
		}
		try {
			GcpDigestApiBuilder gcpDigestApiBuilder = GcpDigestApiBuilder.getGcpDigestApiBuilder();
			String url = gcpDigestApiBuilder.getFullUrl(gcpApiType);
			Map<String, String> baseParamMap = baseReqParams();
			// The base map is stored by reference, so rec_tenant added to it below still appears
			// in param's JSON and is covered by the signature computed afterwards.
			param.put("base", baseParamMap);

			//是否需要上传租户信息
			if (gcpApiType.isRecTenant()) {
				String tenantInfo = recordTenantInfo();
				if (StringUtils.isNotEmpty(tenantInfo)) {
					baseParamMap.put("rec_tenant", tenantInfo);
				}
			}

			// The body is serialized once inside doPostDigest for signing and again below for
			// sending; both use OpenJsonUtil on the same unchanged map.
			Map<String, String> header = gcpDigestApiBuilder.doPostDigest(param);
			logger.info("Http Post|Url：{}|header：{}|parameter {}", url, OpenJsonUtil.toJson(header), OpenJsonUtil.toJson(param));
			long gcpStartTime = System.currentTimeMillis();
			String resultPost = OkHttpUtils.postJsonRequest(url, header, OpenJsonUtil.toJson(param));
			gcpTime = System.currentTimeMillis() - gcpStartTime;
			parseHttpResp(resultPost, result, url);
		} catch (Exception ex) {
			// Here the error text joins the type name and message with a comma; the GET path uses
			// a space.
			logger.error(gcpApiType.getName(), ex);
			result.setErrorCode(99);
			result.setErrorDesc(String.format("%1$s,%2$s", gcpApiType.getName(),
					ex.getMessage()));
		}
		logger.info("{}|gcp功能请求耗时：{}ms|总耗时：{}ms",
				gcpApiType.getPath(),
				gcpTime,
				(System.currentTimeMillis() - startTime));
		logger.info("Gcp request finish");
		return result;
	}

}
