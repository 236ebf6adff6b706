/*
 * Replaces the default F7 behaviour of a catalog field. The constructor keeps the form's custom
 * parameters with catalog parameters merged in. A click on the F7 button cancels the default
 * lookup and opens a catalog tree selection form instead. A lookup list on the "catalog" field is
 * narrowed by the long_number filter from those parameters.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.util.CatalogUtil;

public class CatalogF7SelectListener implements BeforeF7SelectListener {
    private final AbstractFormPlugin form;
    private final String resType;
    private final Map<String, Object> customParams;

    /**
     * The catalog parameters are put into the map taken from the form's show parameter, and they
     * replace entries that have the same keys.
     */
    public CatalogF7SelectListener(AbstractFormPlugin form, String resType) {
        this.form = form;
        this.resType = resType;
        this.customParams = form.getView().getFormShowParameter().getCustomParams();
        this.customParams.putAll(CatalogUtil.getCatalogParam());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The F7 button click is handled separately from other lookups such as typed input.
        if (((BasedataEdit) e.getSource()).isF7Click()) {
            e.setCancel(true);
            Map<String, Object> params = new HashMap<>(16);
            params.put("resType", resType);
            params.put("long_number_filter", customParams.get("long_number_filter"));
            // The variable holds the dialog title from "catalog_f7_title"; a null result falls
            // back to the localized default title.
            String longNumberFilter = D.s(customParams.get("catalog_f7_title"));
            if (longNumberFilter == null) {
                longNumberFilter = ResManager.loadKDString("模型集选择", "CatalogF7SelectListener_1",
                        "epm-epbs-formplugin", new Object[0]);
            }

            // "catalog_select" is the callback id under which the opening form receives the
            // selection.
            FormOpener.showForm(this.form, "iscx_catalog_tree_select",
                    longNumberFilter, params, "catalog_select");
        } else {
            String fieldKey = e.getProperty().getName();
            if ("catalog".equals(fieldKey) && "getLookUpList".equals(e.getSourceMethod())) {
                String longNumberFilter = D.s(customParams.get("long_number_filter"));
                if (longNumberFilter != null) {
                    // The filter value is passed to "like" exactly as stored, with no wildcard
                    // added here.
                    QFilter qFilter = new QFilter("long_number", "like", longNumberFilter);
                    e.setCustomQFilters(Collections.singletonList(qFilter));
                }
            }
        }
    }

}
