/*
 * After data binding, shows an operation log list inside the current form with list rights
 * granted. It passes on the custom parameters this form was opened with. Which list form it opens
 * depends on whether form metadata numbered bos_log_operation_web exists.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * @description: 操作日志列表展示插件
 */
public class EpbsLogOperationShowListPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // A null id means no form with that number is found, so the older list form is opened;
        // otherwise the web list form is used.
        Object appId = MetadataDao.getIdByNumber("bos_log_operation_web", MetaCategory.Form);// 是否引用BOS服务升级
        if (appId == null) {
            showParameter.setBillFormId("epbs_log_operation_old");
        } else {
            showParameter.setBillFormId("epbs_log_operation_web");
        }
        showParameter.setCustomParams(customParams);
        getView().showForm(showParameter);
    }
}
