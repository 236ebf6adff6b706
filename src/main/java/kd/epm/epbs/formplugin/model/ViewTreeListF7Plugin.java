/*
 * Drives the F7 list for selecting views. The tree side holds the group rows (isgroup true) of
 * epbs_struct_view for the dimensionId custom parameter, limited to common-scope views plus those
 * of the bizModelId parameter. The list side shows the non-group rows of that dimension whose
 * parent is the focused tree node.
 */
package kd.epm.epbs.formplugin.model;

import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.model.ViewScopeEnum;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;

/**
 * 分组树分组列表
 * 展示视图分组和分组成员的联动
 */
public class ViewTreeListF7Plugin extends AbstractTreeListF7Plugin implements IMetaDataEntity {

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        // 获取参数 filter，仅选择当前作用的维度
        QFilter qFilter = this.getGroupFilter();
        // 设置上下文
        DynamicTreeContext context = new DynamicTreeContext(getMetaDataEntity(getView(), "epbs_struct_view"));
        // 设置查询字段
        context.setSelectFields("id,number,name,parent");
        // 树排序字段
        context.setOrderby("createtime");
        // 设置初始化条件
        context.setqFilters(qFilter.toArray());
        // 是否多个根节点
        context.setMultiRoot(true);
        // 是否点击一级子节点
        context.setClickFirstChild(true);
        return context;
    }

    /**
     * 获取视图分组部分 filter
     *
     * @return {@link QFilter}
     */
    private QFilter getGroupFilter() {
        Object dimension = getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter qFilter = new QFilter("dimension", "=", dimension)
                .and("isgroup", "=", true);
        // 公共视图，或当前业务模型的视图
        QFilter typeFilter = new QFilter("type", "=", ViewScopeEnum.COMMOM.getValue());
        Object bizModelId = getView().getFormShowParameter().getCustomParam("bizModelId");
        // With no business model given, only common-scope groups appear; otherwise groups of that
        // model are added with OR.
        if (bizModelId != null && !Objects.equals(bizModelId, 0)) {
            typeFilter.or("bizmodel", "=", bizModelId);
        }
        // The scope condition is ANDed as one unit, so the OR never escapes the dimension and
        // group conditions.
        qFilter.and(typeFilter);
        return qFilter;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object dimension = getView().getFormShowParameter().getCustomParam("dimensionId");
        String focusNodeId = getFocusNodeId();

        // Only non-group rows of the same dimension can be picked from the list.
        e.addCustomQFilter(new QFilter("dimension", "=", dimension));
        e.addCustomQFilter(new QFilter("isgroup", "=", false));
        // A focus id that is absent or not numeric adds no parent condition, so every non-group
        // row of the dimension is listed.
        if (focusNodeId != null) {
            try {
                e.addCustomQFilter(new QFilter("parent", "=", Long.parseLong(focusNodeId)));
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
