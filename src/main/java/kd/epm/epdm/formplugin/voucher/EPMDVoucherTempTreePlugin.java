/*
 * Acts only on a new record that has no parent yet and whose number is not root, and keeps that
 * write out of the dirty flag.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;

/**
 * Presets the parent of a newly added voucher template tree node from the show parameter.
 */
public class EPMDVoucherTempTreePlugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("parent");
        OperationStatus status = formShowParameter.getStatus();
        IDataModel dataModel = getModel();
        // Nodes numbered root, records that already have a parent, and forms opened in any status
        // other than ADDNEW are left unchanged; a missing parent parameter sets null.
        if (OperationStatus.ADDNEW == status && null == dataModel.getValue("parent")
                && !"root".equals(getModel().getValue("number"))) {
            // Saved and restored around setValue so that the preset alone does not count as an
            // unsaved change.
            boolean dataChanged = dataModel.getDataChanged();
            dataModel.setValue("parent", customParam);
            dataModel.setDataChanged(dataChanged);
        }
    }
}
