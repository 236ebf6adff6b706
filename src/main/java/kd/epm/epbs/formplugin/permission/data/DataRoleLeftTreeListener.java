/*
 * Mixin for tree plugins that builds the data-permission tree from epbs_dataperm_tree.
 * initLeftTree uses the implementor's filters and this interface's sort order, stores the ids of
 * every non-root node in the page cache and then fires a click on the focused node. Implementors
 * supply the tree control, the root id and the filters.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.DataRoleDynamicTreeBuilder;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface DataRoleLeftTreeListener extends TreeNodeClickListener {

    default String getEntity(){
        return "epbs_dataperm_tree";
    }


    default void initLeftTree(){
        // The focus id is read before the rebuild so the builder can restore the same focused
        // node.
        String focusNodeId = getTreeView().getTreeState().getFocusNodeId();

        DynamicTreeContext idGraphTreeContext = new DynamicTreeContext(getEntity());
        // The model column is aliased as id, so node ids are model ids; the row's own id is kept
        // as treeid.
        idGraphTreeContext.setSelectFields("model as id,id as treeid,parent,entitynumber");
        idGraphTreeContext.setOrderby(orderBy());
        idGraphTreeContext.setFocusTreeId(focusNodeId);
        idGraphTreeContext.setqFilters(filters());

        AbstractTreeBuilder<DynamicTreeContext> dynamicTreeBuilder = new DataRoleDynamicTreeBuilder(idGraphTreeContext).buildTree(this.getTreeView());
        List<Long> treeIds = new ArrayList<>(10);
        // Root "0" carries no node data and is skipped; each other node contributes the long form
        // of p1 from its node data.
        dynamicTreeBuilder.getRoot().iterate(100,n->{
            if(!n.getId().equals("0")) {
                treeIds.add(IDUtils.toLong(DataRoleUtils.genTreeNodeData(n).p1));
            }
        });
        // The cache is written only when ids were found, so an empty tree leaves any earlier
        // "loadingTreeIds" value in place.
        if(!treeIds.isEmpty()){
            getTreeView().getView().getPageCache().put("loadingTreeIds", ObjectSerialUtil.toByteSerialized(treeIds));
        }
        // Runs after the cache write, so the click handling can read the loaded ids.
        dynamicTreeBuilder.nodeClick();
    }

    default String orderBy(){
        // Nodes sort by dseq, with createtime breaking ties.
        return "dseq,createtime";
    }

    TreeView getTreeView();
    String getRootId();
    QFilter[] filters();
}
