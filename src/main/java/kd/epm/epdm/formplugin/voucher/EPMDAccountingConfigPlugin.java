/*
 * Accounting-dimension dialog for one voucher entry row. On opening and again on confirming, it
 * asks DataModelPresetHelper for the voucher model's preset fields matched to this form's fields.
 * On opening, each dimension the form defines is shown only when a preset exists, captioned with
 * the preset's name and filled from the parameter with the same key. On OK, outside view mode, it
 * returns the row, each dimension value and an accounting summary; it then closes in every mode.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;
import kd.epm.epdm.common.entity.EPDMDataModelPreset;
import kd.epm.epdm.common.enums.DataModelPresetEnum;
import kd.epm.epdm.common.util.MetadataUtil;

/**
 * 核算维度（epdm_accountingconfig）：凭证分录一行的核算维度，按凭证模型预置字段的名称显示
 * 参数：row 分录行，dim1..dimN 该行的维度值；确定返回 row、dim1..dimN 与核算项目 accounting（名称:值，逗号分隔）；查看状态不返回
 */
public class EPMDAccountingConfigPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, EPDMDataModelPreset> dimToConfig = getDimToConfig();
        for (String dim : DataModelPresetHelper.getDimSetting()) {
            // Dimensions from the helper that this form does not define are skipped, so getControl
            // and setValue are only called on fields the form has.
            if (!getModel().getDataEntityType().getProperties().containsKey(dim)) {
                continue;
            }
            EPDMDataModelPreset preset = dimToConfig.get(dim);
            // Dimensions without a preset are hidden and not filled.
            getView().setVisible(preset != null, dim);
            if (preset != null) {
                ((FieldEdit) getControl(dim)).setCaption(new LocaleString(preset.getContent()));
                getModel().setValue(dim, getView().getFormShowParameter().getCustomParam(dim));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        // In view mode nothing is returned; the dialog simply closes below.
        if (parameter.getStatus() != OperationStatus.VIEW) {
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("row", parameter.getCustomParam("row"));
            StringJoiner accounting = new StringJoiner(",");
            Map<String, EPDMDataModelPreset> dimToConfig = getDimToConfig();
            for (String dim : DataModelPresetHelper.getDimSetting()) {
                // 模型中没有的维度原样带回
                EPDMDataModelPreset preset = dimToConfig.get(dim);
                // Shown dimensions take the current form value, so edits made in the dialog are
                // returned.
                Object value = preset == null ? parameter.getCustomParam(dim) : D.s(getModel().getValue(dim));
                if (value != null) {
                    returnData.put(dim, value);
                    if (preset != null) {
                        // Null values are left out of both the result and the summary, and only
                        // preset-backed dimensions reach the summary, in getDimSetting order. With
                        // dim1 captioned Customer holding C01 and dim2 captioned Project holding
                        // P9, the summary is "Customer:C01,Project:P9".
                        accounting.add(preset.getContent() + ":" + value);
                    }
                }
            }
            // With no values the summary is an empty string, not null.
            returnData.put("accounting", accounting.toString());
            getView().returnDataToParent(returnData);
        }
        getView().close();
    }

    /** 对话框上的维度字段 -> 凭证模型的预置字段 */
    private Map<String, EPDMDataModelPreset> getDimToConfig() {
        // Called from both afterCreateNewData and click, so the presets are queried again at
        // confirm time.
        return DataModelPresetHelper.getDimToConfig(
                DataModelPresetHelper.queryPresetByFilter(qFilter -> qFilter.and("datamodel.number", "=", DataModelPresetEnum.T_EPM_VOUCHER.getNumber())),
                MetadataUtil.getAliasToProperty("epdm_accountingconfig"));
    }
}
