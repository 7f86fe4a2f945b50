// Stand-in for the host platform's kd.bos.login.service.DispatchServiceHelper: calls platform services (FormService, importService) in-process via standin.service.Services.
package kd.bos.login.service;

import kd.bos.exception.KDException;
import standin.service.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBOSService(String service, String method, Object... args) {
        return Services.invoke(bos(Services.ANY_APP, service), method, args);
    }

    /** The platform service (here one instance answers for every app and form). */
    public static Object invokeBOSServiceByFormId(String formId, String service, String method, Object... args) {
        return Services.invoke(bos(Services.ANY_APP, service), method, args);
    }

    public static Object invokeBOSServiceByAppId(String appId, String service, String method, Object... args) {
        return Services.invoke(bos(appId, service), method, args);
    }

    private static Object bos(String app, String service) {
        Object o = Services.find("bos", app, service);
        if (o == null) {
            throw new KDException("no platform service " + service);
        }
        return o;
    }
}
