// Stand-in for the Kingdee Cosmic platform: the integration service's (ISC) list plug-in of its data links (isc_database_link);
// a list opened with the custom parameter source_app shows that app's links.
package kd.bos.standin.isc;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class DatabaseLinkListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Object app = getView().getFormShowParameter().getCustomParam("source_app");
        if (app != null) {
            e.getQFilters().add(new QFilter("source_app", "=", app));
        }
    }
}
