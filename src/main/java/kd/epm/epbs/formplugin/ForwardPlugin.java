/*
 * Redirects a form or list that has just bound its data to a replacement form shown in the current
 * view. FORM_MAP, filled once in the static block, maps the incoming id to a TargetForm.
 * afterBindData looks up the bill form id for list parameters, or the form id otherwise, builds a
 * new show parameter with the mapped id and the incoming custom parameters, and shows it. Ids
 * without an entry are left as they are.
 */
package kd.epm.epbs.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 转发单据界面
 */
public class ForwardPlugin extends AbstractFormPlugin {

    /**
     * Filled only in the static initializer; one TargetForm object serves both audit log keys.
     */
    private static final Map<String, TargetForm> FORM_MAP = new HashMap<>(16);

    static {
        FORM_MAP.put("epm_datasource", new TargetForm("epbs_datasource"));
        FORM_MAP.put("bcm_datasourceedit", new TargetForm("epbs_datasource"));

        FORM_MAP.put("eb_param_setting", new TargetForm("epbs_param_setlist"));

        TargetForm auditLogForm = new TargetForm("epbs_olap_log");
        auditLogForm.addCustomParams("type", "1");
        FORM_MAP.put("eb_olapdataauditlog", auditLogForm);
        FORM_MAP.put("bcm_audit_log", auditLogForm);
    }

    static class TargetForm {
        private String formId;

        private Map<String, Object> customParams = new HashMap<>(16);

        public TargetForm(String formId) {
            this.formId = formId;
        }

        public void addCustomParams (String paramKey, Object param) {
            this.customParams.put(paramKey, param);
        }

        public String getFormId() {
            return formId;
        }

        public Map<String, Object> getCustomParams() {
            return customParams;
        }
    }


	/**
	 * Empty body, so the inherited preOpenForm is not called for this form.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The incoming custom parameters are handed to the target form as they are.
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if ( formShowParameter instanceof ListShowParameter ) {
            String formId = ((ListShowParameter) formShowParameter).getBillFormId();
            TargetForm targetForm = FORM_MAP.get(formId);
            if ( null != targetForm ) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setHasRight(true);
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setBillFormId(targetForm.getFormId());
                showParameter.setCustomParams(customParams);

                // Only the bcm_datasourceedit source gets a single-select list; epm_datasource,
                // mapped to the same target, keeps the default.
                if ( "bcm_datasourceedit".equals(formId) ) {
                    showParameter.setMultiSelect(false);
                }

                this.getView().showForm(showParameter);
            }
        } else {
            String formId = formShowParameter.getFormId();
            TargetForm targetForm = FORM_MAP.get(formId);
            if ( null != targetForm ) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setHasRight(true);
                showParameter.setFormId(targetForm.getFormId());
                showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                showParameter.setCustomParams(customParams);

                this.getView().showForm(showParameter);
            }
        }




    }
}
