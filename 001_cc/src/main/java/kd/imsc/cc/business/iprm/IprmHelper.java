/*
 * Asks the imsc function centre, through DispatchServiceHelper, whether a cloud/app function is
 * enabled. It returns true in every non-exception path and throws KDException with error code
 * "1001" when blank arguments are given or the service reports the function as disabled.
 */
package kd.imsc.cc.business.iprm;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @desc 功能权限启用校验
 */
public class IprmHelper {

	/**
	 * 调用 imsc 功能权限接口的service信息
	 */
	private static final String SERVICE_IMSC = "imsc";
	private static final String APP_IPRM = "cc";
	private static final String SERVICE_NAME = "IFuncCenterService";
	private static final String SERVICE_METHOD = "obtainFunc";

	/**
	 * 功能权限接口返回相关常量
	 */
	private static final String SUCCESS = "success";
	private static final String DATA = "data";

	public IprmHelper() {
	}

	/**
	 * 功能权限是否启用
	 * 
	 * @param cloudId  云编码
	 * @param appId    应用编码
	 * @param funcCode 功能编码
	 * @return 启用时返回 true，未启用时抛出异常
	 */
	public static boolean checkFuncEnableUse(String cloudId, String appId, String funcCode) throws KDException {
		// Any blank code fails before the remote call is made.
		if (StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(funcCode)) {
			throw new KDException(new ErrorCode("1001",
					ResManager.loadKDString("云简码或应用简码或功能简码信息为空。", "IprmHelper_0", "bos-ext-imsc-business")));
		}
		Map<String, Object> params = new HashMap(3);
		params.put("funcId", funcCode);
		// Cloud and app codes are sent upper-cased, using the default locale.
		params.put("cloudId", cloudId.toUpperCase());
		params.put("appId", appId.toUpperCase());
		JSONObject result = JSONObject.class.cast(DispatchServiceHelper.invokeBizService(SERVICE_IMSC, APP_IPRM,
				SERVICE_NAME, SERVICE_METHOD, new Object[] { params }));

		// An absent reply or a reply with success false does not block the caller.
		if (null == result || result.isEmpty()) {
			// 返回空，则认为是可以启用的
			return true;
		}
		boolean success = result.getBooleanValue(SUCCESS);
		if (!success) {
			return true;
		}

		JSONObject resp = result.getJSONObject(DATA);
		// fastjson's getIntValue yields 0 for a missing "enable", so a data object without that
		// field is treated as disabled, whereas a missing data object passes.
		if (resp != null && resp.getIntValue("enable") != 1) {
			String msg = resp.getString("msg");
			if (StringUtils.isEmpty(msg)) {
				// A localized default message is used when the service gives none.
				msg = ResManager.loadKDString("功能升级中，请稍后重试。", "IprmHelper_1", "bos-ext-imsc-business");
			}
			throw new KDException(new ErrorCode("1001", msg));
		}
		return true;
	}

}
