// Stand-in runtime: permission items denied to users (everything else is granted).
package standin.perm;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Permissions {
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    private Permissions() {
    }

    /** From now on the user lacks the permission item (in every app, entity and org). */
    public static void deny(long userId, String permItemId) {
        DENIED.add(userId + "|" + permItemId);
    }

    public static void reset() {
        DENIED.clear();
    }

    public static boolean granted(long userId, String permItemId) {
        return !DENIED.contains(userId + "|" + permItemId);
    }
}
