// Stand-in for the host platform's kd.bos.servicehelper.AttachmentServiceHelper: the characters a stored file name may not contain.
package kd.bos.servicehelper;

public final class AttachmentServiceHelper {
    /** Characters that are not allowed in file names on common file systems. */
    public static final String[] SPECIAL_SYMBOLS = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};

    private AttachmentServiceHelper() {
    }
}
