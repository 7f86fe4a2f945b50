// Stand-in for the host platform's kd.bos.util.EncryptUtils: the host's cipher is NOT rebuilt here; decrypt returns its input unchanged, so configuration is stored in plain text.
package kd.bos.util;

public final class EncryptUtils {
    private EncryptUtils() {
    }

    /** Returns {@code text} as given: no cipher is applied (see the file comment). */
    public static String decrypt(String key, String text) {
        return text;
    }
}
