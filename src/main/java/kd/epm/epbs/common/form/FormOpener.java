/*
 * Opens a form from a plugin's view and sets only the options the caller supplies.
 */
package kd.epm.epbs.common.form;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 打开表单：由插件打开一个表单，带自定义参数与关闭回调
 */
public class FormOpener {

    /** 以模态方式打开表单 */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String callBackId) {
        // Uses the defaults of modal display and no explicit page id.
        showForm(plugin, formId, caption, params, callBackId, ShowType.Modal, null);
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String callBackId,
                                ShowType showType, String pageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // An empty caption leaves the form's own caption in place.
        if (StringUtils.isNotEmpty(caption)) {
            parameter.setCaption(caption);
        }
        if (params != null) {
            parameter.setCustomParams(params);
        }
        // Without a callback id no close callback is registered, so the plugin is not called back
        // when the form closes.
        if (StringUtils.isNotEmpty(callBackId)) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, callBackId));
        }
        // An empty string, unlike null, is still set as the page id.
        if (pageId != null) {
            parameter.setPageId(pageId);
        }
        parameter.getOpenStyle().setShowType(showType);
        // Shows the form through the plugin's own view, so it opens from the page that plugin
        // belongs to.
        plugin.getView().showForm(parameter);
    }

    /**
     * 资源选择器关闭后的处理。本构建中没有表单经 FormOpener 打开资源选择器，其它回调原样交回插件处理，此处不做任何事
     */
    public static void closedResourceSelector(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
    }
}
