// Stand-in for the host platform's kd.bos.servicehelper.license.LicenseServiceHelper: the configured licence products (-Dstandin.license.products, a JSON array of objects); none by default.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** One map per configured product (keys such as prodid, prodInstCode, softwareCode); empty when none is configured. */
    public static List<Map<String, String>> getProductInfos() {
        List<Map<String, String>> list = new ArrayList<>();
        String conf = System.getProperty("standin.license.products");
        if (conf == null || conf.trim().isEmpty()) {
            return list;
        }
        JSONArray arr = JSON.parseArray(conf);
        for (int i = 0; i < arr.size(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Map<String, String> m = new LinkedHashMap<>();
            for (String k : o.keySet()) {
                m.put(k, o.getString(k));
            }
            list.add(m);
        }
        return list;
    }
}
