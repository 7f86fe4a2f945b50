/*
 * Holds the address and arguments of one micro-service call: cloud number, app number, service
 * name, method name and a map of named arguments. Each value is set and read through plain
 * accessors with no checks, and toString prints all five.
 */
package kd.imsc.cc.business.install.microservice;

import java.util.Map;

/**
 * @Description 微服务调用参数
 */
public class MicroServiceParam {

    private String cloudNumber;

    private String appNumber;

    private String serviceName;

    private String methodName;

    /**
     * Argument name to value. The map passed in is stored as the same reference, so later changes
     * by the caller show up here.
     */
    private Map<String, Object> paras;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Map<String, Object> getParas() {
        return paras;
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }

    @Override
    public String toString() {
        return "MicroServiceParam{cloudNumber=" + cloudNumber + ", appNumber=" + appNumber + ", serviceName=" + serviceName
                + ", methodName=" + methodName + ", paras=" + paras + "}";
    }
}
