// Stand-in for the host platform's kd.bos.util.FileNameUtils: builds storage paths for the file services.
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** "/tenant/account/appId/formId/yyyyMM/uuid/fileName". */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, String uuid,
                                               String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + formId + "/" + month() + "/" + uuid + "/" + fileName;
    }

    /** "/tenant/account/appTag/yyyyMM/tag" + fileName; tag may end with "/" to make a folder. */
    public static String getExportFileName(String tenantId, String accountId, String appTag, String tag, String fileName) {
        String t = tag == null ? "" : tag;
        if (!t.isEmpty() && !t.endsWith("/")) {
            t = t + "/";
        }
        return "/" + tenantId + "/" + accountId + "/" + appTag + "/" + month() + "/" + t + fileName;
    }

    private static String month() {
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }
}
