/*
 * Pairs each callable service with its service name and method name, which AppBizServiceHelper
 * passes to the platform dispatcher together with the target app.
 */
package kd.epm.epbs.business.mservice;

/**
 * 其他应用提供给 EPBS 调用的微服务：服务名与方法名
 */
public enum AppBizServiceEnum {

    /** 在应用中分配体系管理员 */
    assignModelAdmin("ModelAdminService", "assignModelAdmin");

    private final String serviceName;

    private final String methodName;

    AppBizServiceEnum(String serviceName, String methodName) {
        this.serviceName = serviceName;
        this.methodName = methodName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }
}
