/*
 * Maps a short service name to an implementation class name through a fixed static table, then
 * gets the instance for that class from TypesContainer. An unknown name fails at once with a
 * RuntimeException instead of returning null.
 */
package kd.imsc.cc.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * kd.imsc.cc.servicehelper
 */
public class ServiceFactory {
    /**
     * Keys are lookup names and values are fully qualified class names. The map is filled once in
     * the static initializer and not changed after that.
     */
    private static final Map<String, String> serviceMap;

    static {
        serviceMap = new HashMap<>();
        serviceMap.put("GcpService", "kd.imsc.cc.mservice.GcpServiceImpl");
        serviceMap.put("CloudSchemeService", "kd.imsc.cc.mservice.CloudSchemeServiceImpl");
        serviceMap.put("IFuncCenterService", "kd.imsc.cc.mservice.FuncCenterControlServiceImpl");
        serviceMap.put("BasicPlatformService", "kd.imsc.cc.mservice.BasicPlatformServiceImpl");
    }
    /**
     * 获取服务对象.
     *
     * @param serviceName
     * @return
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A null or unregistered name ends here. The exception message is loaded through
        // ResManager and includes the requested name.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务未找到。", "ServiceFactory_1", "imsc-cc-mservice"), serviceName));

        }
        // Creating or reusing the instance is left to TypesContainer, keyed by the class name
        // found above.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
