// Stand-in for the host platform's kd.bos.openapi.common.util.DateUtil: formats a date with a pattern.
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {
    private DateUtil() {
    }

    public static String convertToStr(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
