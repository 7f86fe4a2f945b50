// Stand-in for the host platform's kd.bos.servicehelper.permission.PermissionServiceHelper: granted unless standin.perm.Permissions.deny(user, item) was called.
package kd.bos.servicehelper.permission;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.perm.Permissions;

public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /**
     * Only the user and item decide here; appId and entityNum are ignored, unlike the platform,
     * which checks the item against that app's entity.
     */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return Permissions.granted(userId, permItemId);
    }

    /** 1 when granted, 0 when not. */
    public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entityNum,
                                      String permItemId) {
        // orgViewType and orgId are ignored too, so no organisation limits a grant.
        return Permissions.granted(userId, permItemId) ? 1 : 0;
    }

    /** Item id -> granted, for every item asked. */
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String entityNum, Set<String> permItemIds) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        if (permItemIds != null) {
            for (String item : permItemIds) {
                m.put(item, Permissions.granted(userId, item));
            }
        }
        return m;
    }
}
