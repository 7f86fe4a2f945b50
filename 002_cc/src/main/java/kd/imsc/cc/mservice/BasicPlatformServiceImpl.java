/*
 * Serves feature push requests by passing the parameter map straight to
 * BasicPlatformManager.getFeaturePushInfo and returning its CustomApiResult as it comes back.
 */
package kd.imsc.cc.mservice;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.imsc.cc.business.gcpmanage.BasicPlatformManager;
import kd.imsc.cc.mservice.api.BasicPlatformService;

public class BasicPlatformServiceImpl implements BasicPlatformService {
    @Override
    public CustomApiResult<Map<String, Object>> getFeaturePushInfo(Map<String, Object> param) {
        return BasicPlatformManager.getFeaturePushInfo(param);
    }
}
