/*
 * Tells whether a page's permissions are scoped by model: true only when its entity has a model
 * field referencing epbs_model; missing metadata or no such field gives false.
 */
package kd.epm.epbs.business.permission.funcPerm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 功能权限
 */
public class EpbsFuncPermHelper {

    /**
     * 页面的功能权限是否按体系控制：页面的业务对象属于体系（有体系字段）
     */
    public static boolean isModelDimType(IFormView view) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        DynamicProperty model = type == null ? null : type.getProperty("model");
        return model != null && "epbs_model".equals(model.getRefEntity());
    }
}
