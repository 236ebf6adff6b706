/*
 * Serves as an F7 selector for model set catalogs. The tree shows the root catalog and its direct
 * children, ordered by priority. The list shows only "Module" catalogs whose long number starts
 * with the focused node's long number, or with the root's when no node has focus.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

public class DataModelCatalogTreeListF7Plugin extends AbstractTreeListF7Plugin {

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        // Matches the root itself or any catalog whose parent is the root, so the tree has at most
        // two levels.
        QFilter qFilter = new QFilter("number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER)
            .or(new QFilter("parent.number", "=", EPDMCatalogConstant.EPM_ROOT_CATALOG_NUMBER));
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        return context;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.addCustomQFilter(new QFilter("type", "=", "Module"));
        Map<String, Object> nodeData = getNodeData(getFocusNodeId());
        if (nodeData != null) {
            // Appending "%" makes this a prefix match: a node with long number "X" lists "X"
            // itself and every catalog whose long number starts with "X".
            e.addCustomQFilter(new QFilter("long_number", "like", nodeData.get("long_number") + "%"));
        } else {
            e.addCustomQFilter(new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
        }
    }
}
