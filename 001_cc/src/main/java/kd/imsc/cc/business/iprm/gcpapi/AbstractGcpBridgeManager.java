/*
 * Gathers the caller's context into request parameters, posts tenant details to the remote
 * platform, and turns its JSON replies into BizOperationResult objects. The request methods of
 * subclasses call baseReqParams for the shared fields, may call recordTenantInfo first, and end
 * with parseHttpResp. recordTenantInfo builds its URL through GcpDigestApiBuilder, so it fails
 * when that builder's configuration is missing. Every parameter value is read at call time from
 * RequestContext, system properties and license data.
 */
package kd.imsc.cc.business.iprm.gcpapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.common.constants.iprm.model.GcpApiType;

/**
 * 调用gcp抽象管理类
 */
public abstract class AbstractGcpBridgeManager<T> {

	private static final Log logger = LogFactory.getLog(AbstractGcpBridgeManager.class);
	/**
	 * Compared with each licensed product's "prodid" in baseReqParams; only the matching product
	 * supplies rProd. The field is public and non-final, so it can be changed per instance.
	 */
	public String LIC_PORDID = "2D3=SA5XL/93";

	public abstract BizOperationResult baseGcpRequestByGet(Map<String, Object> param, T gcpApiType);

	public abstract BizOperationResult baseGcpRequestByPostJson(Map<String, Object> param, T gcpApiType);

	/**
	 * 构造基本上送参数
	 */
	public Map<String, String> baseReqParams() {
		// Optional keys such as cosmic_version, isv, acc_id or tenant_name are added only when
		// non-empty; r_uid, lang, tenant and tenant_id are always put.
		Map<String, String> baseMap = new HashMap<>(6);
		String kdVersion = PermissionHelper.getKdCosmicVersion();
		if (!StringUtils.isEmpty(kdVersion)) {
			baseMap.put("cosmic_version", kdVersion);
		}
		String starryVersion = PermissionHelper.getKdStarryVersion();
		if (!StringUtils.isEmpty(starryVersion)) {
			baseMap.put("starry_version", starryVersion);
		}
		// If URL-encoding or parsing domain.contextUrl throws, the exception is swallowed and
		// filling continues, so r_uname or r_domain can be missing. Only the host part of the
		// context URL is sent.
		try {
			baseMap.put("r_uname", URLEncoder.encode(RequestContext.get().getUserName(), "UTF-8"));
			String domain = System.getProperty("domain.contextUrl");
			if (!StringUtils.isEmpty(domain)) {
				baseMap.put("r_domain", URLEncoder.encode(new URL(domain).getHost(), "UTF-8"));
			}
		} catch (Exception e) {
		}
		baseMap.put("r_uid", String.valueOf(RequestContext.get().getCurrUserId()));
		baseMap.put("lang", RequestContext.get().getLang().name());
		baseMap.put("tenant", RequestContext.get().getTenantCode());
		baseMap.put("tenant_id", RequestContext.get().getTenantId());
		if (RequestContext.get().getTenantInfo() != null
				&& !StringUtils.isEmpty(RequestContext.get().getTenantInfo().getName())) {
			baseMap.put("tenant_name", RequestContext.get().getTenantInfo().getName());
		}

		if (!StringUtils.isEmpty(RequestContext.get().getAccountId())) {
			baseMap.put("acc_id", RequestContext.get().getAccountId());
		}
		String isv = PermissionHelper.getIsv();
		if (!StringUtils.isEmpty(isv)) {
			baseMap.put("isv", isv);
		}

		// Products are scanned in list order and later entries overwrite earlier ones: with two
		// products that both carry a softwareCode, the second one's code is kept.
		List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
		if (CollectionUtils.isNotEmpty(productInfos)) {
			for (Map<String, String> prodInfo : productInfos) {
				if (LIC_PORDID.equals(prodInfo.get("prodid"))) {
					if (StringUtils.isNotEmpty(prodInfo.get("prodInstCode"))) {
						baseMap.put("rProd", prodInfo.get("prodInstCode"));
					}
				}

				if (StringUtils.isNotEmpty(prodInfo.get("softwareCode"))) {
					baseMap.put("softwarecode", prodInfo.get("softwareCode"));
				}
			}

		}
		return baseMap;
	}

	/**
	 * 记录租户信息
	 */
	public String recordTenantInfo() {
		// Starts as a failure, so any path that does not reach an errorCode of "0" returns the
		// empty string.
		BizOperationResult result = new BizOperationResult(false);
		try {

			//上传租户信息地址
			GcpDigestApiBuilder gcpDigestApiBuilder = GcpDigestApiBuilder.getGcpDigestApiBuilder();
			String url = gcpDigestApiBuilder.getFullUrl(new GcpApiType(
					new MultiLangEnumBridge(
							ResManager.loadKDString("上传租户信息",
									"AbstractGcpBridgeManager_0", "bos-ext-imsc-business"),
							"TypeEnum_16",
							"imsc-iprm-business"),
					"/kapi/v2/rgc/rgc_base/recordTenant"));

			// Only the base parameters are posted, with null headers, so this post carries no
			// digest signature, unlike the calls in GcpDigestManager.
			Map<String, Object> params = new HashMap<>();
			params.putAll(baseReqParams());
			String resultPost = HttpClientUtils.postAppJson(url, null, params);
			parseHttpResp(resultPost, result, url);
		} catch (Exception ex) {
			logger.error("recordTenantInfo()获取数据失败：", ex);
			result.setErrorCode(99);
			result.setErrorDesc(String.format(
					ResManager.loadKDString("获取数据失败，原因：%s",
							"AbstractGcpBridgeManager_1", "bos-ext-imsc-business"),
					ex.getMessage()));
		}
		if (result.getSuccess()) {
			if (result.getData() != null) {
				return String.valueOf(result.getData());
			}
		}
		return "";
	}

	/**
	 * 解析gcp请求返回的http结果
	 */
	public void parseHttpResp(String resultPost, BizOperationResult result, String url) {
		// An empty response body leaves result unchanged, i.e. still unsuccessful.
		if (StringUtils.isNotEmpty(resultPost)) {
			JSONObject returnMap = JSON.parseObject(resultPost);
			// A missing errorCode defaults to "000", which is not "0", so such a reply counts as a
			// failure; only the exact string "0" marks success and copies the data field.
			String code = returnMap.getOrDefault("errorCode", "000").toString();
			logger.info("GCP Response {}",code);
			if (code.equals("0")) {
				result.setSuccess(true);
				result.setData(returnMap.get("data"));
			} else {
				// Non-numeric codes become 101 and numeric ones are parsed, e.g. "401" gives 401.
				// A blank message is replaced by the request URL so the error text still names the
				// failing call.
				result.setErrorCode(!StringUtils.isNumberString(code) ? 101 : Integer.parseInt(code));
				Object message = returnMap.getOrDefault("message", "");
				if (message != null && StringUtils.isBlank(message.toString())) {
					message = url;
				}
				result.setErrorDesc(String.format(
						ResManager.loadKDString("获取数据失败：%s",
								"AbstractGcpBridgeManager_2", "bos-ext-imsc-business"),
						message));
			}
		}
	}

}
