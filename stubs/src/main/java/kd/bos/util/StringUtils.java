// Stand-in for the host platform's kd.bos.util.StringUtils: string tests.
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotNull(String s) {
        return s != null;
    }

    /** True for an optionally signed run of digits. */
    public static boolean isNumberString(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }

    /** The value's text, or "" for null. */
    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }
}
