/*
 * Maps an install way to the handler class that installs a sub data package, and returns that
 * handler through TypesContainer. The map is filled once, in the static block, with the EXCEL and
 * JSON handlers. Lookup by install way goes through getService, which rejects a null way or a way
 * with no entry; lookup by class name bypasses the map.
 */
package kd.imsc.cc.business.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imsc.cc.business.install.ISubPackageHandler;
import kd.imsc.cc.business.install.excel.ExcelSubPackageHandlerImpl;
import kd.imsc.cc.business.install.json.JsonSubPackageHandlerImpl;
import kd.imsc.cc.common.enums.InstallWay;

/**
 * 子包调度分发工厂
 */
public class SubDataPackageDispatchFactory {

    /**
     * Instantiation is blocked because every member is static.
     */
    private SubDataPackageDispatchFactory() {
        throw new IllegalStateException("Utility class");
    }

    //工厂Map准备
    private static Map<String, String> installMap = new HashMap<>();

    static {
        installMap.put(InstallWay.EXCEL.name(), ExcelSubPackageHandlerImpl.class.getName());
        installMap.put(InstallWay.JSON.name(), JsonSubPackageHandlerImpl.class.getName());
    }


    /**
     * 根据安装方式获取子包分发处理器
     */
    public static ISubPackageHandler getSubDataPackageWithInstallWay(InstallWay way) {
        return (ISubPackageHandler) getService(way);
    }


    /**
     * 根据类名获取子包分发处理器
     */
    public static ISubPackageHandler getSubDataPackageWithClassName(String className) {
        // The name is not checked against installMap; a class that does not implement
        // ISubPackageHandler fails with ClassCastException here.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }


    private static Object getService(InstallWay way) {
        // A null way puts the literal text null into the message.
        if (way == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("检测到子包类型“%s”的安装器异常，请检查子包类型。", "SubDataPackageDispatchFactory_0", "imsc-cc", new Object[0]), "null"));
        }
        // Ways are keyed by enum name, so a new InstallWay constant needs its own put in the
        // static block or it fails here.
        String className = installMap.get(way.name());
        if (className == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("检测到子包类型“%s”的安装器异常，请检查子包类型。", "SubDataPackageDispatchFactory_0", "imsc-cc", new Object[0]), way.name()));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }


}
