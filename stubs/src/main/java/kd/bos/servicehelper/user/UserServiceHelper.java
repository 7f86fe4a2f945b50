// Stand-in for the host platform's kd.bos.servicehelper.user.UserServiceHelper: the current user (bos_user row of RequestContext's user id).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's bos_user row with the given fields, or null when there is none. */
    public static DynamicObject getCurrentUser(String fields) {
        return BusinessDataServiceHelper.loadSingle("bos_user", fields,
                new QFilter[]{new QFilter("id", "=", getCurrentUserId())});
    }
}
