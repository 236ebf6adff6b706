/*
 * Task basic-info dialog. When opened with an id, it loads the task's number, name and target
 * type. Every caller that passes an id gets the target type, but only edit mode also fills the
 * number and name and locks the number and target type, so a copy starts from the original's type
 * with a blank number and name. Confirming validates the input, then either renames the loaded
 * task or creates a new draft after a duplicate-number check. It saves the task and returns the id
 * and number to the parent, plus copyId when copying.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 采集任务基本信息（epdm_etl_info）：新增、复制时保存一个草稿任务，返回其 id、编码（复制时 copyId 为原任务）；编辑时修改名称
 * 参数：actType new/edit；id 编辑或复制的任务；iscopy 复制
 * 编码不可编辑：任务向导按编码保存，数据流以编码命名
 */
public class EtlTaskInfoFormPlugin extends AbstractFormPlugin {

    private static final String TASK = "epdm_etl_task";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object id = getView().getFormShowParameter().getCustomParam("id");
        // Without an id the form is a plain new task with default values.
        if (id == null) {
            return;
        }
        DynamicObject task = BusinessDataServiceHelper.loadSingle(id, TASK, "number,name,tartype");
        getModel().setValue("tartype", task.get("tartype"));
        if ("edit".equals(getView().getFormShowParameter().getCustomParam("actType"))) {
            getModel().setValue("number", task.get("number"));
            getModel().setValue("name", task.get("name"));
            getView().setEnable(false, "number", "tartype");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"btnok".equals(args.getOperateKey())) {
            return;
        }
        String number = D.s(getModel().getValue("number"));
        String name = D.s(getModel().getValue("name"));
        // Confirming stops here, before any database access, when either value comes back null.
        if (number == null || name == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写编码和名称。", "EtlTaskInfoFormPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        boolean edit = "edit".equals(params.get("actType"));
        DynamicObject task;
        if (edit) {
            // Edit loads the full task and changes only its name; the number and target type are
            // kept, matching the fields locked on opening.
            task = BusinessDataServiceHelper.loadSingle(params.get("id"), TASK);
        } else {
            // The duplicate check runs only for new and copied tasks. Entering an existing number
            // such as "T001" shows an error, and nothing is saved.
            if (QueryServiceHelper.exists(TASK, new QFilter("number", "=", number).toArray())) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("编码%s已存在。", "EtlTaskInfoFormPlugin_2", "epm-epbs-formplugin"), number));
                return;
            }
            task = BusinessDataServiceHelper.newDynamicObject(TASK);
            task.set("number", number);
            task.set("tartype", getModel().getValue("tartype"));
            // New and copied tasks start as Draft (status "A"). Apart from the target type,
            // nothing else of the original task is carried over here.
            task.set("status", ETLStatusEnum.Draft.getNumber());
        }
        task.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{task});

        Map<String, Object> returnData = new HashMap<>(4);
        // The id comes from the saved object, so new and edited tasks report it the same way.
        returnData.put("id", task.getPkValue());
        returnData.put("number", number);
        if (D.x(params.get("iscopy"))) {
            // copyId is the id the dialog was opened with, which for a copy is the original task.
            returnData.put("copyId", params.get("id"));
        }
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
