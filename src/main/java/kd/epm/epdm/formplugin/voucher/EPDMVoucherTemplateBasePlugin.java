/*
 * Template basic-info dialog. On opening it copies the number, name, description and any non-zero
 * category from the show parameters into its fields. Clicking OK hands the whole data entity back
 * to the parent and closes; nothing is saved here.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.control.Control;
import kd.epm.epbs.common.util.D;

/**
 * 凭证模板基本信息（epdm_vouchertemplatebase）：显示模板的编码、名称、分类、描述（参数 number、name、category、tmpdescription），
 * 确定把本页数据返回给模板，自身不保存
 */
public class EPDMVoucherTemplateBasePlugin extends AbstractBasePlugIn {

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button is registered here so that click() fires for it.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("number", this.getView().getFormShowParameter().getCustomParam("number"));
        this.getModel().setValue("name", this.getView().getFormShowParameter().getCustomParam("name"));
        this.getModel().setValue("tmpdescription", this.getView().getFormShowParameter().getCustomParam("tmpdescription"));
        // 无分类时模板传 0
        long category = D.l(this.getView().getFormShowParameter().getCustomParam("category"));
        // A zero category is left unset rather than written to the field.
        if (category != 0) {
            this.getModel().setValue("category", category);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            // The parent receives this form's data entity, including any edits made in the dialog.
            this.getView().returnDataToParent(this.getModel().getDataEntity());
            this.getView().close();
        }
    }
}
