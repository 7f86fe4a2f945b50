/*
 * Contract for the GCP operations. Each takes a loosely typed parameter map and reports its
 * outcome as a BizOperationResult.
 */
package kd.imsc.cc.mservice.api;

import java.util.Map;

import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

public interface IGcpService {
	BizOperationResult getList(Map<String, Object> map);
	BizOperationResult getResourceUseConfig(Map<String, Object> map);
	BizOperationResult getOperContentList(Map<String, Object> map);
	BizOperationResult recordErrorLog(Map<String, Object> map);
	BizOperationResult recordClickDetail(Map<String, Object> param);
}
