/*
 * Drives the dialog for adding or editing a model set catalog. The title depends on whether a
 * "catalogId" parameter is present. When an id is given, the catalog's name and remark are loaded
 * into the model. After a successful save, a parameter map is sent to a remote service that builds
 * the catalog. The returned catalog is then reloaded, its name is overwritten with the full
 * localized value, it is saved again, "success" is returned to the parent and an operation log is
 * written.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.bean.OpCodeInfo;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class DataModelCataLogFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Only the presence of the key is checked, so a null value still gives the edit title.
        if (customParams.containsKey("catalogId")) {
            getView().setFormTitle(new LocaleString(
                ResManager.loadKDString("编辑模型集", "DataModelCataLogFormPlugin_1",
                    "epm-epbs-formplugin", new Object[0])));
        } else {
            getView().setFormTitle(new LocaleString(
                ResManager.loadKDString("新增模型集", "DataModelCataLogFormPlugin_2",
                    "epm-epbs-formplugin", new Object[0])));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String catalogId = (String) getView().getFormShowParameter().getCustomParam("catalogId");
        if (catalogId != null) {
            // catalogId arrives as a string; a non-numeric value throws NumberFormatException.
            Long pkId = Long.parseLong(catalogId);
            getModel().setValue("catalog", pkId);
            // The catalog id is set on the model first, and then the name and remark are copied
            // from the loaded row into the form fields.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "iscx_catalog",
                "id, number, name, remark");
            getModel().setValue("name", dynamicObject.get("name"));
            getModel().setValue("remark", dynamicObject.get("remark"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result counts as success; only an explicit failure stops the remaining steps.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("catalog");
            Map<String, Object> param = new HashMap<>(16);
            String name = ((OrmLocaleValue) getModel().getValue("name")).getDefaultItem();
            param.put("name", name);
            param.put("remark", getModel().getValue("remark"));
            String type = (String) getView().getFormShowParameter().getCustomParam("type");
            // The type defaults to "Module", and priority 999 and source_app "epm" are fixed for
            // every save.
            param.put("type", type != null ? type : "Module");
            param.put("priority", 999);
            param.put("source_app", "epm");
            // With a catalog selected, its id and parent_id are sent, which identifies an existing
            // catalog. Otherwise the "parent" parameter, which must be a Long, is used, or 0 when
            // it is absent.
            if (dynamicObject != null) {
                param.put("id", dynamicObject.get("id"));
                param.put("parent", dynamicObject.get("parent_id"));
            } else {
                Long parent = (Long) getView().getFormShowParameter().getCustomParam("parent");
                param.put("parent", parent != null ? parent.longValue() : 0L);
            }
            try {
                Object obj = DispatchServiceHelper.invokeBizService("isc", "iscx",
                    "IscResourceBuildService", "buildIscxCatalog", new Object[]{param});
                // The follow-up save and the "success" return happen only when the service returns
                // a Map that contains an id.
                if (obj instanceof Map) {
                    Map<String, Object> result = (Map) obj;
                    Object id = result.get("id");
                    if (id != null) {
                        DynamicObject catalog = BusinessDataServiceHelper.loadSingle(id, "iscx_catalog",
                            "id,name");
                        // Overwrites the stored name with the model's localized name, so all
                        // languages are kept, not just the default item sent to the service.
                        catalog.set("name", getModel().getValue("name"));
                        SaveServiceHelper.save(new DynamicObject[]{catalog});
                        getView().returnDataToParent("success");
                    }
                }
            } catch (Exception e) {
                // Any failure, including from the follow-up save, is rethrown as a business
                // exception carrying only the message, so no log is written.
                throw new KDBizException(e.getMessage());
            }
            // 操作成功后操作日志处理
            FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
            // The log uses the operation name from the operation's option variables.
            String operatename = formOperate.getOption().getVariableValue("operatename");
            OperationLogUtil.writeLog(getModel().getDataEntityType().getName(),
                new OpCodeInfo(formOperate.getOperateKey(), operatename),
                OperationMsgUtil.getSucStatus());
        }
    }
}
