/*
 * Lists the members of one view group, passed in as the viewGpId custom parameter, with a title
 * built from dimName. The list is narrowed by a search box. Pressing enter in the box clears the
 * selection and refreshes the list, which re-runs setFilter, and setFilter reads the current
 * search key.
 */
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * 展示分组成员
 */
public class ViewGpMemberListPlugin extends AbstractBaseListPlugin implements SearchEnterListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 换个名字
        String dimName = (String) getView().getFormShowParameter().getCustomParam("dimName");
        // If dimName is absent, String.format inserts the text "null" into the title.
        this.getModel().setValue("membername", String.format(ResManager.loadKDString("%s维度成员", "ViewGpMemberListPlugin_1", "epm-epbs-formplugin"),dimName));

        this.getView().setVisible(false,"shownumber");

    }

    /**
     * 增加回车监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchMember = this.getView().getControl("searchmember");
        // Registering here is what routes enter presses in the search box to search below.
        searchMember.addEnterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 获取视图分组 id
        Object viewGpId = this.getView().getFormShowParameter().getCustomParam("viewGpId");

        // 构造筛选条件：先要查询出这个分组的成员
        QFilter gpFilter = new QFilter("viewgp", "=", viewGpId);
        // 查询出，或者为成员，或者非当前正在看的当前分组
        gpFilter.and(
                new QFilter("reftype", "=", "0")
                        .or(new QFilter("reftype", "=", "1").and("refmember.viewgp", "<>", viewGpId))
        );

        // 添加分组过滤
        setFilterEvent.addCustomQFilter(gpFilter);

        // 输入框模糊查询
        Search search = this.getControl("searchmember");
        // Read on every refresh, so an emptied box removes the text filter again.
        String searchKey = search.getSearchKey();
        if (StringUtils.isNotEmpty(searchKey)) {
            if (StringUtils.isNotEmpty(searchKey)) {
                // The trimmed key is wrapped in % for a contains match on either the number or the
                // name.
                String like = "%" + searchKey.trim() + "%";
                setFilterEvent.addCustomQFilter(new QFilter("number", "like", like)
                        .or("name", "like", like)
                );
            }
        }

    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Search source = (Search) searchEnterEvent.getSource();
        String key = source.getKey();
        if ("searchmember".equals(key)) {
            BillList billList = this.getControl("billlistap");
            // The selection is cleared before the refresh so rows hidden by the new filter do not
            // stay selected.
            billList.clearSelection();
            billList.refresh();
        }
    }
}
