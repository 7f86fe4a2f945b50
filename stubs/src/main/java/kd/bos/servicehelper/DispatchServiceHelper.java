// Stand-in for the host platform's kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service method in-process (standin.service.Services).
package kd.bos.servicehelper;

import standin.service.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    /** Calls {@code method} (by name and argument count) on service {@code service} of app {@code cloud/app}. */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return Services.invoke(Services.bizService(cloud, app, service), method, args);
    }

    /** Calls a platform service registered under cloud "bos". */
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        return Services.invoke(bos(app, service), method, args);
    }

    private static Object bos(String app, String service) {
        Object o = Services.find("bos", app, service);
        if (o == null) {
            throw new kd.bos.exception.KDException("no platform service " + service + " for app " + app);
        }
        return o;
    }
}
