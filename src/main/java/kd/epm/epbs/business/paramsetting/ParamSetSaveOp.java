/*
 * Saves one parameter setting from a form model and reports the outcome in a result object. save
 * rejects a blank or duplicate number, then creates or loads the parameter and copies the model
 * fields. It writes the value row for the chosen model, saves, and writes the stored id back to
 * the model. It then clears the cached values for that number and writes an operation log built
 * from the collected change texts.
 */
package kd.epm.epbs.business.paramsetting;

import java.util.Collection;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationLogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存参数：新增时建参数（默认值即所填的值），否则写参数在模型下的值（非隔离参数写全局设置，模型0）；清除参数缓存，记操作日志
 */
public class ParamSetSaveOp {

    private final boolean isNew;

    private final ParamSettingModel model;

    /**
     * Joined with ; into the log message.
     */
    private final Collection<String> operationLogs;

    public ParamSetSaveOp(boolean isNew, ParamSettingModel model, Collection<String> operationLogs) {
        this.isNew = isNew;
        this.model = model;
        this.operationLogs = operationLogs;
    }

    public EpbsOperationResult save() {
        EpbsOperationResult result = new EpbsOperationResult();
        if (StringUtils.isBlank(model.getNumber())) {
            result.setSuccess(false);
            result.setMsg(ResManager.loadKDString("参数编码不能为空。", "ParamSetSaveOp_1", "epm-epbs-business"));
            return result;
        }
        // Other rows with the same number block the save; the row being edited is excluded by its
        // id.
        QFilter sameNumber = new QFilter("number", "=", model.getNumber()).and("id", "!=", model.getId());
        if (QueryServiceHelper.exists(ParamSettingService.ENTITY, sameNumber.toArray())) {
            result.setSuccess(false);
            result.setMsg(String.format(ResManager.loadKDString("参数编码%s已存在。", "ParamSetSaveOp_2", "epm-epbs-business"), model.getNumber()));
            return result;
        }
        DynamicObject param = isNew ? BusinessDataServiceHelper.newDynamicObject(ParamSettingService.ENTITY)
                : BusinessDataServiceHelper.loadSingle(model.getId(), ParamSettingService.ENTITY);
        // Only reachable when loading an existing parameter, since a new object is not null.
        if (param == null) {
            result.setSuccess(false);
            result.setMsg(ResManager.loadKDString("参数已被删除。", "ParamSetSaveOp_3", "epm-epbs-business"));
            return result;
        }
        param.set("number", model.getNumber());
        param.set("name", model.getName());
        param.set("desc", model.getDesc());
        param.set("isshow", model.isShow());
        // Stored as the type index, which ParamSettingService maps back with
        // PsDataTypeEnum.getByIndex to parse the value.
        param.set("type", model.getType().getIndex());
        param.set("formtype", model.getFormType());
        param.set("form", model.getForm());
        param.set("isolate", model.isIsolate());
        param.set("issys", model.isSys());
        // Only a new parameter gets the enable flag, default value and tree nodes; updates leave
        // them as they are.
        if (isNew) {
            param.set("isenable", true);
            param.set("appliedapp", " ");
            param.set("defaultparams", model.getParams());
            DynamicObjectCollection nodes = param.getDynamicObjectCollection("nodeids");
            // Node id 0 is skipped; every other id is loaded from epbs_paramsettree into a new row
            // of the nodeids entry.
            model.getNodes().stream().filter(n -> n != 0L)
                    .forEach(n -> nodes.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(n, "epbs_paramsettree")));
        }
        // Non-isolated parameters always write to the global row, model 0, whatever model the form
        // was opened in.
        long modelId = model.isIsolate() ? model.getModelId() : 0L;
        DynamicObjectCollection settings = param.getDynamicObjectCollection("entryentity");
        // Only the one row for this model is updated; a missing row is added, with no model
        // reference for the global row.
        DynamicObject setting = settings.stream().filter(e -> e.getLong("model_id") == modelId).findFirst().orElse(null);
        if (setting == null) {
            setting = settings.addNew();
            setting.set("model", modelId == 0L ? null : BusinessDataServiceHelper.loadSingle(modelId, "epbs_model"));
        }
        setting.set("params", model.getParams());
        setting.set("modifier", BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user"));
        setting.set("modifytime", TimeServiceHelper.now());
        // The parameter and its value rows are saved together.
        SaveServiceHelper.save(new DynamicObject[]{param});
        // Callers see the stored id in the model after the save, including the one assigned to a
        // new parameter.
        model.setId(param.getLong("id"));
        // Runs after the save so a read that follows loads the saved value; every model's cached
        // value for this number is dropped.
        ParamSettingService.invalidate(model.getNumber());

        // Logged against the model id used for the value row, 0 for the global one.
        OperationLogUtil.writeLog(ParamSettingService.ENTITY, isNew ? OperationTypeEnum.ADD : OperationTypeEnum.UPDATE,
                new MultiLangEnumBridge("参数%1$s：%2$s", "ParamSetSaveOp_4", "epm-epbs-business",
                        new Object[]{model.getNumber(), String.join(";", operationLogs)}), modelId);
        result.setSuccess(true);
        return result;
    }
}
