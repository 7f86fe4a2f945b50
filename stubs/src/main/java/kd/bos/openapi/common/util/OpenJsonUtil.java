// Stand-in for the host platform's kd.bos.openapi.common.util.OpenJsonUtil: JSON text of an object (fastjson).
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

public final class OpenJsonUtil {
    private OpenJsonUtil() {
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
