/*
 * Import operation that runs before the transaction. For each import form, it processes the
 * ref_resources rows first and then the main_resources rows. Each row holds GZIP-compressed Base64
 * JSON of a serialised entity. The entity is restored and matched to a local record, its base data
 * references are pointed at local records, and then it is saved. Each row's outcome is added to
 * the operation result as an error info keyed by the type prefix and the row index: SUCCESS,
 * FAILED with the exception message, or OMITTED.
 */
package kd.epm.epbs.opplugin.dataimport;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.dataimport.FileResourceImportHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 资源导入（导入界面的 btn_import 操作）：先导入本地没有的引用资源，再导入主资源（编码相同的本地记录被更新），
 * 主资源引用的基础资料指向本地同编码的记录；每行的结果为 SUCCESS、FAILED（带原因）或 OMITTED（本地已有的引用资源不覆盖）
 */
public class FileResourceImportOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject form : e.getDataEntities()) {
            // Reference resources are imported first, so the main resources saved next can find
            // them locally through toLocalReferences.
            importResources(form.getDynamicObjectCollection("ref_resources"), "ref_");
            importResources(form.getDynamicObjectCollection("main_resources"), "main_");
        }
    }

    private void importResources(DynamicObjectCollection rows, String type) {
        for (int i = 0; i < rows.size(); i++) {
            try {
                // type is a column prefix, so rows read either ref_res_data or main_res_data.
                String json = GZIPUtils.unZipAndBase64(rows.get(i).getString(type + "res_data"));
                String entityName = JSON.parseObject(json).getString("$entityname");
                DynamicObject importObj = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj(entityName, json);
                DynamicObject local = getLocal(importObj);
                // A reference resource that already exists locally is not overwritten, and its row
                // is reported as OMITTED.
                if (local != null && "ref_".equals(type)) {
                    getOperationResult().addErrorInfo(new OperateErrorInfo("OMITTED", null, type, i));
                    continue;
                }
                if (local != null) {
                    // Taking the local primary key makes the save update the existing main record
                    // instead of adding a second one with the same number.
                    importObj.set("id", local.getPkValue());
                }
                toLocalReferences(importObj);
                SaveServiceHelper.save(new DynamicObject[]{importObj});
                getOperationResult().getSuccessPkIds().add(importObj.getPkValue());
                getOperationResult().addErrorInfo(new OperateErrorInfo("SUCCESS", null, type, i));
            } catch (RuntimeException ex) {
                getOperationResult().addErrorInfo(new OperateErrorInfo("FAILED", ex.getMessage(), type, i));
            }
        }
    }

    /** 同编码（或同主键）的本地记录 */
    private static DynamicObject getLocal(DynamicObject obj) {
        // Only base data entities are matched, so every other entity type is treated as having no
        // local record.
        if (!(obj.getDataEntityType() instanceof BasedataEntityType)) {
            return null;
        }
        // The number property name is read from the runtime metadata looked up by entity name.
        BasedataEntityType type = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(obj.getDataEntityType().getName());
        String numberProperty = type.getNumberProperty();
        return FileResourceImportHelper.getLocalDynamicObject(type.getName(), numberProperty, obj.get(numberProperty), obj);
    }

    private static void toLocalReferences(DynamicObject obj) {
        // Only the entity's own properties are walked. Each base data value that is set is
        // replaced by the local record with the same number when one exists; otherwise the
        // imported reference stays.
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            if (property instanceof BasedataProp && obj.getDynamicObject(property.getName()) != null) {
                DynamicObject local = getLocal(obj.getDynamicObject(property.getName()));
                if (local != null) {
                    obj.set(property.getName(), local);
                }
            }
        }
    }
}
