/*
 * Resolves the current model id for a view. It reads the model field when the view's entity has
 * one, and otherwise falls back through the form parameters and the page cache.
 */
package kd.epm.epbs.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.util.IDUtils;

public interface IModelId {

    default long getModelId(IFormView mainView, String modelSign) {
        long modelId = 0L;

        IFormView formView = mainView;
        boolean exist = formView.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(modelSign);
        // If the entity has the field, only the field is read: an empty field yields 0 even when
        // the custom parameters carry an id.
        if (exist) {
            DynamicObject model = (DynamicObject) formView.getModel().getValue(modelSign);
            if (null != model) {
                modelId = model.getLong("id");
            }
        }
        else {
            // Fallback order is the custom parameters "KEY_MODEL_ID", "model" and "modelId", then
            // the page cache "KEY_MODEL_ID"; each step runs only while IDUtils.isNull still holds.
            modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            if ( IDUtils.isNull(modelId) ) {
                modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("model"));
            }
            if ( IDUtils.isNull(modelId) ) {
                modelId = IDUtils.toLong(formView.getFormShowParameter().getCustomParam("modelId"));
            }
            // 从页面缓存获取
            if ( IDUtils.isNull(modelId) ) {
                modelId = IDUtils.toLong(formView.getPageCache().get("KEY_MODEL_ID"));
            }
        }

        return modelId;
    }
}
