/*
 * Lookup list that returns the user's choice to whoever opened it when the "btnok" button is
 * clicked. It first checks that at least one row of "billlistap" is selected. registerListener
 * must run first, because it is what routes that button's clicks to the click handler.
 */
package kd.epm.epbs.formplugin.listf7;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class AbstractListF7Plugin extends AbstractBaseListPlugin {

    /**
     * 事件监听
     * */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    /**
     * 点击事件
     * */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //确认
        if ("btnok".equals(key)) {
            // With no row selected, the user gets a prompt and the lookup stays open. Otherwise
            // the list view hands its current selection back to the opening form.
            BillList billList= getControl("billlistap");
            ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
            if (listSelectedRowCollection.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "AbstractListF7Plugin_1",
                        "epm-epbs-formplugin", new Object[0]));
                return;
            }
            ListView listView = (ListView)this.getView();
            listView.returnLookupData();
        }
    }
}
