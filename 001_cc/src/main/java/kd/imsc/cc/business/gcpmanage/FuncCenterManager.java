/*
 * Runs the function center check by posting the given parameters as JSON to the gateway's function
 * center address.
 */
package kd.imsc.cc.business.gcpmanage;

import java.util.Map;

import kd.imsc.cc.common.constants.iprm.model.BizOperationResult;

public class FuncCenterManager {

    /**
     * 功能中心检测
     * @param params
     * @return
     */
    public static BizOperationResult funcCheck(Map<String, Object> params) {
        return GCPBaseManager.baseGcpRequestByPostJson(params, TypeEnum.URL_FUN_CENTER);
    }
}
