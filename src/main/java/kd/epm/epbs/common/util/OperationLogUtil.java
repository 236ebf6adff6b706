/*
 * Writes rows to the platform operation log bos_log_operation. The shorter overloads fill in
 * defaults and all delegate to the five-argument writeLog. The app id defaults to the
 * entity-number prefix, and modelId defaults to 0.
 */
package kd.epm.epbs.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * 操作日志：写入平台的上机操作日志 bos_log_operation
 */
public class OperationLogUtil {

    /** 应用取实体编码的前缀（如 epdm_dm 属于 epdm） */
    public static void writeLog(String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription) {
        // The app id is the text before the first underscore. For example, "epdm_dm" gives "epdm",
        // and a name without an underscore is used whole.
        writeLog(entityNumber.split("_")[0], entityNumber, opName, opDescription);
    }

    public static void writeLog(String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription, long modelId) {
        writeLog(entityNumber.split("_")[0], entityNumber, opName, opDescription, modelId);
    }

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription) {
        // 0 is written as the model id when no model applies.
        writeLog(appId, entityNumber, opName, opDescription, 0L);
    }

    public static void writeLog(String appId, String entityNumber, IOperationTypeInfo opName, MultiLangEnumBridge opDescription, long modelId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("bizappid", appId);
        log.set("bizobjid", entityNumber);
        // A null operation name or description is stored as an empty string.
        log.set("opname", opName == null ? "" : opName.getNameString());
        log.set("opdescription", opDescription == null ? "" : opDescription.loadKDString());
        log.set("modelid", modelId);
        // The operator is the current request user, loaded as a bos_user object.
        log.set("user", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        log.set("optime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
