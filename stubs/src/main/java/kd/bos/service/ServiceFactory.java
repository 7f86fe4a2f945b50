// Stand-in for the host platform's kd.bos.service.ServiceFactory: platform services by interface (standin.service.Services.byType).
package kd.bos.service;

import standin.service.Services;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return Services.byType(type);
    }
}
