// Stand-in for the Kingdee Cosmic platform: the view of a report form: a query checks and takes the filter panel's values and fills the report list.
package kd.bos.mvc.report;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.FormHost;
import kd.bos.standin.Metadata;

public class ReportView extends FormView {

    public ReportView(FormHost host, FormShowParameter parameter, Metadata.Form metadata, FormView parent, List<IFormPlugin> plugins) {
        super(host, parameter, metadata, parent, plugins);
    }

    /** The query: the plug-ins check it and give its parameter, the list's data plug-in gives the rows, then the plug-ins hear of it. */
    public void refresh() {
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(getModel().getDataEntity()));
        List<AbstractReportFormPlugin> plugins = getPlugIns().stream().filter(p -> p instanceof AbstractReportFormPlugin)
                .map(p -> (AbstractReportFormPlugin) p).collect(Collectors.toList());
        for (AbstractReportFormPlugin p : plugins) {
            if (!p.verifyQuery(param)) {
                return;
            }
        }
        plugins.forEach(p -> p.beforeQuery(param));
        metadata.controls.forEach((key, type) -> {
            if (type.startsWith("ReportList:")) {
                ReportList list = getControl(key);
                list.setDataPlugin(type.substring(type.indexOf(':') + 1));
                list.query(param);
            }
        });
        plugins.forEach(p -> p.afterQuery(param));
    }
}
