/*
 * Contract for a function-center check that answers with a JSONObject.
 */
package kd.imsc.cc.mservice.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface IFuncCenterService {
	JSONObject obtainFunc(Map<String, Object> param);
	
}
