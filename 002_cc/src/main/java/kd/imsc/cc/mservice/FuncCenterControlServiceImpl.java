/*
 * Serves function-center checks by delegating to FuncCenterManager.funcCheck and returning the
 * result as a fastjson JSONObject.
 */
package kd.imsc.cc.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.imsc.cc.business.gcpmanage.FuncCenterManager;
import kd.imsc.cc.mservice.api.IFuncCenterService;

public class FuncCenterControlServiceImpl implements IFuncCenterService {
    @Override
    public JSONObject obtainFunc(Map<String, Object> param) {
        // The result is written to a JSON string and parsed back, so whatever type funcCheck
        // returns reaches the caller as a JSONObject.
        return JSONObject.parseObject(JSONObject.toJSONString(FuncCenterManager.funcCheck(param)));
    }
}
