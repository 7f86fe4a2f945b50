/*
 * Implements IGcpService as a thin layer over GcpManager. Each method hands its parameter map to
 * the GcpManager method of the same name and returns that BizOperationResult unchanged. Most
 * methods first log the request map as JSON at info level; no method here validates or changes the
 * input.
 */
package kd.imsc.cc.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imsc.cc.business.gcpmanage.GcpManager;
import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;
import kd.imsc.cc.mservice.api.IGcpService;

public class GcpServiceImpl implements IGcpService {
	
	/**
	 * One shared logger for all request logging in this class.
	 */
	private static final Log LOGGER = LogFactory.getLog(GcpServiceImpl.class);
	
	@Override
	public BizOperationResult getList(Map<String, Object> map) {
		// The whole parameter map is serialized with fastjson for the log line, so every entry in
		// it ends up in the log.
		LOGGER.info("getGcpConfigInfo Request parameter {}", JSONObject.toJSONString(map));
		return GcpManager.getList(map);
	}
	
	@Override
	public BizOperationResult getResourceUseConfig(Map<String, Object> map) {
		LOGGER.info("getGcpConfigInfo Request parameter {}", JSONObject.toJSONString(map));
		return GcpManager.getResourceUseConfig(map);
	}
	
	@Override
	public BizOperationResult getOperContentList(Map<String, Object> map) {
		// Unlike the other methods in this class, this one writes no request log before
		// delegating.
		return GcpManager.getOperContentList(map);
	}
	
	@Override
	public BizOperationResult recordErrorLog(Map<String, Object> param) {
		LOGGER.info("getGcpConfigInfo Request parameter {}", JSONObject.toJSONString(param));
		return GcpManager.recordErrorLog(param);
	}
	
	@Override
	public BizOperationResult recordClickDetail(Map<String, Object> param) {
		LOGGER.info("getGcpConfigInfo Request parameter {}", JSONObject.toJSONString(param));
		return GcpManager.recordClickDetail(param);
	}
}
