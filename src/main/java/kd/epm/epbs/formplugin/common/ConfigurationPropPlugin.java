/*
 * Fills a new form's entry grid with configuration key/value pairs loaded for each application
 * number listed in the comma-separated "appnums" custom parameter.
 */
package kd.epm.epbs.formplugin.common;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

public class ConfigurationPropPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String appnums = (String) getView().getFormShowParameter().getCustomParam("appnums");
        if (StringUtils.isNotEmpty(appnums)) {
            for (String appnum : appnums.split(",")) {
                Map<String, String> res = ConfigurationContext.INSTANCE.loadByAppNum(appnum);
                // An app with no configuration adds no rows.
                if (res != null && !res.isEmpty()) {
                    // Rows are created in one batch per app and filled in the map's iteration
                    // order. For example, "a,b" with 2 and 3 entries gives 5 rows, with a's rows
                    // first.
                    int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", res.size());
                    int i = 0;
                    for (Map.Entry<String, String> entry : res.entrySet()) {
                        this.getModel().setValue("appnum", appnum, rows[i]);
                        this.getModel().setValue("number", entry.getKey(), rows[i]);
                        this.getModel().setValue("value", entry.getValue(), rows[i]);
                        i++;
                    }
                }
            }
        }
    }


}
