// Stand-in for the Kingdee Cosmic platform: the base of report form plug-ins: the query's check, its parameter and its end; the toolbar's refresh runs the query.
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    /** a filter scheme was loaded into the filter panel */
    public void loadOtherEntryFilter(DynamicObject scheme) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("refresh".equals(evt.getItemKey()) && getView() instanceof ReportView) {
            ((ReportView) getView()).refresh();
        }
    }
}
