// Stand-in for the Kingdee Cosmic platform: calls a service of another app; here the integration-service stand-in (kd.bos.standin.isc), the other EPM apps' model-administrator service (kd.bos.standin.AppModelAdminService)
// and other apps' permission items (kd.bos.standin.PermItemListService).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.AppModelAdminService;
import kd.bos.standin.isc.IscDataFlowService;
import kd.bos.standin.isc.IscResourceBuildService;
import kd.bos.standin.isc.IscResourceService;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("isc.iscx.IscResourceBuildService", new IscResourceBuildService());
        SERVICES.put("isc.iscb.IscResourceService", new IscResourceService());
        SERVICES.put("isc.iscx.IscDataFlowService", new IscDataFlowService());
        // other apps' permission items
        for (String app : new String[]{"bcm", "far", "eb"}) {
            SERVICES.put("epm." + app + ".PermItemListService", new kd.bos.standin.PermItemListService());
        }
    }

    /**
     * Finds the service only in the map above, or makes one for an EPM app's ModelAdminService,
     * and calls its first method matching name and argument count, in process; the platform
     * dispatches to the service the named app registers.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null && "epm".equals(cloudId) && "ModelAdminService".equals(serviceName)) {
            // the other EPM apps' model-administrator service
            service = new AppModelAdminService(appId);
        }
        if (service == null) {
            throw new IllegalArgumentException("no service " + cloudId + "/" + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + serviceName + "." + methodName);
    }
}
