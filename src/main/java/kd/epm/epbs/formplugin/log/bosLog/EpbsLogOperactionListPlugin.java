/*
 * Operation log list that limits rows to the cached application numbers and, when the
 * history_operation_log item is clicked, opens the older log list in a new tab. Page ids for the
 * tab and the app view are built from the main page id. Because of this, clicking again in the
 * same main window finds the open tab and activates it instead of showing the form again.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.log.formplugin.LogOperactionListPluginV2;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.AppUtils;

/**
 * @description: 操作日志列表插件
 */
public class EpbsLogOperactionListPlugin extends LogOperactionListPluginV2 {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EpbsLogOperactionListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        filterList.add(new QFilter("bizapp.number", "in", AppUtils.getAppNumsCache()));
    }

    /**
     * Only the history item key is handled, compared without regard to case; any other key does
     * nothing in this override.
     */
    public void itemClick(ItemClickEvent evt) {
        if ("history_operation_log".equalsIgnoreCase(evt.getItemKey())) {
            openOldLog();
        }
    }

    private void openOldLog() {
        final ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("epbs_log_operation_old");
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        parameter.getListFilterParameter().setFilter(new QFilter("bizapp.number", "in", AppUtils.getAppNumsCache()));
        // The main view's page id is used when there is one, so both page ids below are keyed per
        // main window. Without a main view, this view's own page id is used.
        String mainPageId = getView().getMainView() != null ? getView().getMainView().getPageId() : getView().getPageId();
        // The app view's id is the app id followed by the main page id. If no such view exists,
        // the form is shown from this view instead.
        String pageId = getView().getFormShowParameter().getAppId() + mainPageId;
        IFormView appView = this.getView().getViewNoPlugin(pageId);
        appView = appView == null ? getView() : appView;

        String formPageId = "epbs_log_operation_old" + mainPageId;
        parameter.setPageId(formPageId);

        // A view already registered under formPageId means the old log tab is open, so it is
        // activated rather than shown a second time.
        IFormView formView = this.getView().getViewNoPlugin(formPageId);
        if (formView != null) {
            formView.activate();
            this.getView().sendFormAction(formView);
        } else {
            appView.showForm(parameter);
            this.getView().sendFormAction(appView);
        }
    }

}
