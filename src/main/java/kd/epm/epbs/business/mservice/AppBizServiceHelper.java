/*
 * Calls another app's micro-service through the platform dispatcher in the epm cloud. Each
 * argument is first serialized to a JSON string, and the raw return value is stored as the
 * result's data.
 */
package kd.epm.epbs.business.mservice;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 调用其他应用（EPM 云下）的微服务；参数以 JSON 传递，失败时返回失败的结果与原因
 */
public class AppBizServiceHelper {

    private static final Log log = LogFactory.getLog(AppBizServiceHelper.class);

    private static final String CLOUD = "epm";

    public static EpbsOperationResult invokeBizServiceExt(AppTypeEnum app, AppBizServiceEnum service, Object[] params) {
        EpbsOperationResult result = new EpbsOperationResult();
        try {
            // Every parameter, strings included, goes through JSON.toJSONString, so the callee
            // receives JSON text.
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                args[i] = JSON.toJSONString(params[i]);
            }
            result.setData(DispatchServiceHelper.invokeBizService(CLOUD, app.getAppNum(), service.getServiceName(), service.getMethodName(), args));
        } catch (RuntimeException e) {
            log.error(e);
            result.setSuccess(false);
            result.setMsg(e.getMessage());
        }
        return result;
    }
}
