// Stand-in for the host platform's kd.bos.ai.util.JsonUtil: JSON text of an object (fastjson).
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String encodeToString(Object o) {
        return JSON.toJSONString(o);
    }
}
