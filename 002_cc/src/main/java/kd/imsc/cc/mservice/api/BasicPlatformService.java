/*
 * Contract for looking up feature push information from a parameter map.
 */
package kd.imsc.cc.mservice.api;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

public interface BasicPlatformService {
    CustomApiResult<Map<String, Object>> getFeaturePushInfo(Map<String, Object> param);
}
