/*
 * Limits the operation log list to records whose business application number is in the cached set
 * of application numbers, added after the base list's own filters.
 */
package kd.epm.epbs.formplugin.log.bosLog;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.AppUtils;

/**
 * @description: 操作日志列表插件
 */
public class EpbsLogOperactionListOldPlugin extends LogOperactionListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> filterList = e.getQFilters();
        filterList.add(new QFilter("bizapp.number", "in", AppUtils.getAppNumsCache()));
    }
}
