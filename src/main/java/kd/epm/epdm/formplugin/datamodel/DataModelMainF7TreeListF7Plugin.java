/*
 * Builds an F7 selection tree from "iscx_catalog" nodes whose long_number starts with the EPM root
 * catalog's long number, ordered by priority. The list is filtered to records whose catalog is the
 * focused node or any node below it, matched by long_number prefix. If the focused node cannot be
 * found, the filter covers the whole EPM root subtree.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.formplugin.treelist.AbstractTreeListF7Plugin;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;

public class DataModelMainF7TreeListF7Plugin extends AbstractTreeListF7Plugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected DynamicTreeContext getDynamicTreeContext() {
        QFilter qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER +"%");
        DynamicTreeContext context = new DynamicTreeContext("iscx_catalog");
        context.setSelectFields("id,number,name,parent,type,long_number");
        context.setOrderby("priority");
        context.setqFilters(qFilter.toArray());
        return context;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The focused node id is a string and is converted with D.l before the catalog lookup.
        String id = this.getFocusNodeId();

        QFilter qFilter = new QFilter("id","=",D.l(id));
        DynamicObject dy = QueryServiceHelper.queryOne("iscx_catalog", "id,number,long_number", new QFilter[] { qFilter });
        if (null != dy) {
            // A prefix match on long_number selects the focused catalog and all its descendants. A
            // node whose long number only starts with the same characters would match as well.
            qFilter = new QFilter("long_number","like", dy.get("long_number")+"%");
        }else{
            qFilter = new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER +"%");
        }
        DynamicObjectCollection dys = QueryServiceHelper.query("iscx_catalog", "id,number,long_number", new QFilter[] {qFilter});
        List<Long> ids = new ArrayList<>(dys.size());
        for (DynamicObject obj : dys) {
            ids.add(obj.getLong("id"));
        }
        // The list keeps only rows whose catalog id is in the collected set of catalog ids.
        e.addCustomQFilter(new QFilter("catalog", "in", ids));
    }


}
