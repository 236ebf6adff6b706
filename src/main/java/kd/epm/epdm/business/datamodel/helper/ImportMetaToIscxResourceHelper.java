/*
 * Opens the integration service's data entity edit form, with the selected metadata passed as form
 * parameters.
 */
package kd.epm.epdm.business.datamodel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epdm.common.enums.ResourceTypeEnum;
import kd.epm.epdm.common.util.CatalogUtil;

/**
 * 由平台元数据生成集成服务资源：用选中的元数据打开实体模型的编辑界面
 */
public class ImportMetaToIscxResourceHelper {

    public static void showImportModel(Map<String, Object> meta, AbstractFormPlugin form, String callBack) {
        // The copy leaves the caller's map untouched. source_app is then forced to epm, and
        // catalog parameters override any metadata entries with the same key. callBack is handed
        // to FormOpener with the form id.
        Map<String, Object> params = new HashMap<>(meta);
        params.put("source_app", "epm");
        params.putAll(CatalogUtil.getCatalogParam());
        FormOpener.showForm(form, ResourceTypeEnum.DataEntity.getEditFormId(), null, params, callBack);
    }
}
