/*
 * F7 tree-list plugin whose context comes from the form's show parameter through
 * TreeListSelectedF7Helper. The tree builder is created by reflection when the context names a
 * class, passing the context as the only argument, and is the simple builder otherwise. The list
 * filter is derived from the context, the cached tree root and the focused node.
 */
package kd.epm.epbs.formplugin.treelist;

import kd.bos.form.control.TreeView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.ReflectUtils;

import org.apache.commons.lang3.StringUtils;

public class CommonTreeListF7Plugin extends AbstractTreeListF7Plugin<TreeListF7Context> {
    TreeListF7Context _ctx = null;

    @Override
    protected TreeListF7Context getDynamicTreeContext() {
        if(_ctx == null){
            _ctx = TreeListSelectedF7Helper.getCtx(getView().getFormShowParameter());
        }
        return _ctx;
    }


    @Override
    protected AbstractTreeBuilder getTreeBuilder(TreeListF7Context context) {
        String treeBuilderClazz = context.getTreeBuilderClazz();
        if (StringUtils.isNotEmpty(treeBuilderClazz)) {
            return (AbstractTreeBuilder) ReflectUtils.newInstance(treeBuilderClazz, new Object[]{context});
        }
        return new SimpleDynamicTreeBuilder(context);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The focus id falls back to the page-cached node id when the tree state has none.
        e.getQFilters().add(TreeListSelectedF7Helper.genListQFilter(getDynamicTreeContext(), AbstractTreeBuilder.getRootWithCache((TreeView) getView().getControl(TREEVIEWAP)), getFocusNodeId())
        );
    }

    @Override
    protected void refreshLeftBillIst(BillList billList) {

        // When the picker runs with enableListSelected, only a refresh is done, so the selection
        // kept by CommonSelectedF7Plugin survives node changes.
        if (getView().getFormShowParameter().getCustomParam("enableListSelected") != null){
            billList.refresh();
        }else{
            super.refreshLeftBillIst(billList);
        }
    }
}
