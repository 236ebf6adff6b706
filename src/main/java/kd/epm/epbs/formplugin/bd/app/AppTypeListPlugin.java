/*
 * List plugin for app type records that keeps a shared app cache in step and opens a property
 * configuration form. After a new or delete operation succeeds, it clears the cache held by
 * AppUtils. Clicking the configure-properties toolbar item loads the selected records, joins their
 * numbers, and opens a modal form that receives them as a custom parameter.
 */
package kd.epm.epbs.formplugin.bd.app;

import java.util.Arrays;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.epm.epbs.common.util.AppUtils;

/**
 * @desc 应用分类
 */

public class AppTypeListPlugin extends AbstractListPlugin implements ClickListener{

    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick would not receive clicks from the "toolbarap"
        // toolbar.
        this.addItemClickListeners("toolbarap");
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    	super.afterDoOperation(e);
        // Only new and delete clear the cache; other operations leave it as is.
        if(e.getOperateKey().equals("new")|| e.getOperateKey().equals("delete")) {
        	// A missing or failed result leaves the cache untouched.
        	if(e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
        		AppUtils.removeCache();
        	}
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    	
    	super.itemClick(evt);

        // Any other toolbar item is handled only by the parent class.
        if (evt.getItemKey().equals("btn_configprop")) {

            BillList billlist = getControl("billlistap");
            Object[] obj = billlist.getSelectedRows().getPrimaryKeyValues();
            // With no selection a tip is shown and no form opens.
            if (obj == null || obj.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的记录。", "AppTypeListPlugin_1", "epm-epbs-formplugin",
                        new Object[0]));
                return;
            }

            // Loads the selected rows as epbs_apptype entities and joins their number fields with
            // commas, so rows numbered A and B give "A,B".
            String appnum = Arrays.stream(BusinessDataServiceHelper
                    .load(obj, MetadataServiceHelper.getDataEntityType("epbs_apptype")))
                    .map(e -> e.getString("number"))
                    .collect(Collectors.joining(","));

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("epbs_configfile_prop");
            // The opened form reads the joined numbers from the "appnums" custom parameter.
            formShowParameter.setCustomParam("appnums", appnum);
            this.getView().showForm(formShowParameter);
        }
    }

}
