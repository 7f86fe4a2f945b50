/*
 * Stateless string and value helpers: cutting a URL down to its "path=" part, turning a
 * throwable's stack trace into text, formatting an elapsed time with localized units, testing
 * whether text parses as a number, reading a map by case-insensitive key, and copying a JSON
 * object into a LocaleString. The methods are independent of each other, except that getUsedTime
 * delegates to getUsedTimeStringByUsedTime.
 */
package kd.imsc.cc.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class CommonUtils {

    private CommonUtils() {
        throw new IllegalStateException("Utikity class");
    }

    public static String checkUrl(String url) {
        // Keeps the text after the first "path=" (up to any second one), e.g. "a?path=/img/x.png"
        // gives "/img/x.png"; null, empty or marker-free input comes back unchanged.
        if (!StringUtils.isEmpty(url) && url.contains("path=")) {
            url = url.split("path=")[1];
        }
        return url;
    }

    public static String getExceptionDetailInfo(Throwable exception) {
        if (exception == null) {
            return "exception is null";
        }
        String retMsg = null;
        // Closing the StringWriter is declared to throw IOException; the catch handles that by
        // returning a localized message with that exception's text instead of the trace.
        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            exception.printStackTrace(pw);
            pw.flush();
            sw.flush();
            retMsg = sw.toString();
        } catch (IOException e) {
            String msgTpl = ResManager.loadKDString("异常解析失败。%s。", "CommonUtils_0", "imsc-cc");
            retMsg = String.format(msgTpl, e.getMessage());
        }
        return retMsg;
    }

    /**
     * 用普遍易接受的方式展示使用的时间，尽量用精确的、简短的方式进行展示。
     *
     * @param startTime    开始时间，毫秒
     * @param completeTime 完成时间，毫秒
     * @return 字符串表示的耗时（有中文的单位）
     */
    public static String getUsedTime(long startTime, long completeTime) {

        // A reversed range or a non-positive end time reports 1 ms rather than a zero or negative
        // duration.
        if (startTime > completeTime || completeTime <= 0) {
            return String.format(ResManager.loadKDString("%d毫秒", "CommonUtils_1", "imsc-cc"), 1);
        } else {
            return getUsedTimeStringByUsedTime(completeTime - startTime);
        }
    }

    public static String getUsedTimeStringByUsedTime(long useTime) {

        if (useTime <= 0) {
            useTime = 1;
        }

        long days = useTime / (1000 * 60 * 60 * 24);
        long remain = useTime % (1000 * 60 * 60 * 24);
        long hours = remain / (1000 * 60 * 60);
        remain = remain % (1000 * 60 * 60);
        long minutes = remain / (1000 * 60);
        remain = remain % (1000 * 60);
        long seconds = remain / 1000;
        long millis = remain % 1000;

        // Days fold into hours, and the largest non-zero unit picks the template, with smaller
        // units shown even when zero: 90061001 ms gives 25 h 1 min 1 s 1 ms, and 60000 ms gives 1
        // min 0 s 0 ms.
        if (days * 24 + hours > 0) {
            return String.format(ResManager.loadKDString("%1$d小时%2$d分%3$d秒%4$d毫秒", "CommonUtils_2", "imsc-cc"), days * 24 + hours, minutes, seconds, millis);
        } else if (minutes > 0) {
            return String.format(ResManager.loadKDString("%1$d分%2$d秒%3$d毫秒", "CommonUtils_3", "imsc-cc"), minutes, seconds, millis);
        } else if (seconds > 0) {
            return String.format(ResManager.loadKDString("%1$d秒%2$d毫秒", "CommonUtils_4", "imsc-cc"), seconds, millis);
        } else if (millis > 0) {
            return String.format(ResManager.loadKDString("%d毫秒", "CommonUtils_1", "imsc-cc"), millis);
        } else {
            // 不可达的兜底分支
            return String.format(ResManager.loadKDString("%d毫秒", "CommonUtils_1", "imsc-cc"), 1);
        }

    }

    /**
     * 判断输入的字符串是否时数值，包括整数和浮点数
     *
     * @param str 输入的字符串
     * @return 是，返回true，否，返回false。
     */
    public static boolean isNumeric(String str) {
        try {
            // Anything BigDecimal accepts passes, including signs and exponents like "-1.5e3";
            // null, empty or space-padded text throws and yields false.
            BigDecimal bigDecimal = new BigDecimal(str);
            bigDecimal.toString();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 忽略大小写从map中get到value
     *
     * @param map            map
     * @param keyIgnoreCase  忽略大小写的key
     */
    public static <V> V getValueIgnoreCase(Map<String, V> map, String keyIgnoreCase) {
        if (null == map || null == keyIgnoreCase) {
            return null;
        }
        // Both sides are lowercased with the default locale, and the first match in the map's
        // iteration order wins, so a map holding both "Id" and "ID" gives an order-dependent
        // result.
        String lowerCaseKey = keyIgnoreCase.toLowerCase();
        for (Map.Entry<String, V> entry : map.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lowerCaseKey)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * 把json对象转换为多语对象
     */
    public static LocaleString getLocaleStringFromMap(JSONObject strMap) {
        LocaleString result = new LocaleString();
        for (Map.Entry<String, Object> entry : strMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

}
