/*
 * Rewrites references in an exported JSON sheet so that they point at newly created records. The
 * top level maps record keys to objects holding "bd" and "data" sections, plus an "entityType"
 * entry that is skipped. modify passes each record to modifyData. For each injected entry with a
 * DynamicObject under "new_data", modifyData replaces the id and number stored under that entry's
 * key with the object's primary key and number. The JSON is changed in place, and the same object
 * is returned.
 */
package kd.imsc.cc.business.install.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * json单sheet修改器
 */
public class JsonSheetHandler {
    /**
     *  {
     *     "entryName":{
     *         "new_data":DynamicObject  注入后新加数据
     *     }
     * }
     */
    private Map<String,Object> entryMap;

    /**
     * Keys are field keys looked up in each record's "bd" section; values must be HashMap
     * instances, because modifyData casts them.
     */
    public JsonSheetHandler(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }

    /**
     * 根据注入的内容，修改原始数据
     * @param srcObj 原始数据
     * @return JSONObject
     */
    public JSONObject modify(JSONObject srcObj){
        // An empty sheet, or one with no injected entries, is returned unchanged.
        if(srcObj == null || srcObj.isEmpty()){
            return srcObj;
        }
        if(entryMap == null || entryMap.isEmpty()){
            return srcObj;
        }
        Set<String> keySet = srcObj.keySet();
        String entityType = srcObj.getString("entityType");
        for (String key : keySet) {
            if("entityType".equals(key)){
                continue;
            }
            modifyData(srcObj.getJSONObject(key),entityType);
        }
        return srcObj;
    }

    /**
     * 修改原始数据
     * @param dyObj json 里面的某条数据
     * @param entityName 实体标识
     */
    private void modifyData(JSONObject dyObj, String entityName){
        JSONObject bdObj = dyObj.getJSONObject("bd");
        JSONObject dataObj = dyObj.getJSONObject("data");
        Set<Map.Entry<String, Object>> entrySet = entryMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            HashMap<String,Object> modifyObj = (HashMap<String, Object>) entry.getValue();
            Object newDataObj = modifyObj.get("new_data");
            // Entries without a DynamicObject under new_data leave the record untouched.
            if(newDataObj == null || !(newDataObj instanceof DynamicObject)){
                continue;
            }
            DynamicObject newDyObj = (DynamicObject) newDataObj;
            Object obj = bdObj.get(entry.getKey());
            // In array form the last two elements are the old id and number; both are dropped and
            // replaced. With new pk 5 and number B02, [..., "1", "A01"] becomes [..., "5", "B02"],
            // and data's "<key>_id" is set to "5".
            if(obj instanceof JSONArray){// id 和编码组成的数组
                JSONArray bdArray = bdObj.getJSONArray(entry.getKey());
                if(bdArray != null && !bdArray.isEmpty() ){
                    List<String> entryList = bdArray.toJavaList(String.class);
                    entryList.remove(entryList.size() - 1);
                    entryList.remove(entryList.size() - 1);
                    entryList.add(String.valueOf(newDyObj.getPkValue()));
                    entryList.add(newDyObj.getString("number"));
                    bdObj.put(entry.getKey(),entryList);
                    dataObj.put(entry.getKey() + "_id",String.valueOf(newDyObj.getPkValue()));
                }
            }else{
                // In object form, every pair in content is emptied and refilled with the new pk
                // and number, and each object in data under the same key gets the new pk as its
                // id.
                JSONObject jsonObject = bdObj.getJSONObject(entry.getKey());
                if(jsonObject == null){
                    continue;
                }
                JSONArray arrays = (JSONArray) JSON.toJSON(jsonObject.get("content"));
                for(int i=0; i < arrays.size(); i++){
                    JSONArray value = arrays.getJSONArray(i);
                    value.clear();
                    value.add(String.valueOf(newDyObj.getPkValue()));
                    value.add(String.valueOf(newDyObj.getString("number")));
                }
                JSONArray jsonArray = dataObj.getJSONArray(entry.getKey());
                for (int i=0; i < jsonArray.size(); i++){
                    JSONObject object = jsonArray.getJSONObject(i);
                    object.put("id",newDyObj.getPkValue());
                }
            }
        }
    }

}
