/*
 * Backs the dialog that picks a model for the data-role tree. On open, afterCreateNewData
 * pre-fills the model and business-model fields from the caller's custom parameters and keeps the
 * incoming ids in the page cache. When the model F7 opens, beforeF7Select limits its list to the
 * source apps returned by AuthSetF7Helper. Pressing OK wraps the chosen model in a TreeNode under
 * root "0", returns it to the parent view and closes the dialog.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.permission.data.authset.AuthSetF7Helper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 选择体系界面
 */
public class DataRoleAddModelPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener
{
    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Without this registration click would never see the OK button.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent)
    {
        super.beforeF7Select(beforeF7SelectEvent);
        Control control = (Control)beforeF7SelectEvent.getSource();
        // Only the F7 whose control key matches getModelSign() gets the filter; any other F7 on
        // the form opens unfiltered.
        if (Objects.equals(getModelSign(), control.getKey()))
        {
            // The app-number set feeds an "in" filter on srcappnum, which is appended to the
            // list's existing filters rather than replacing them.
            Set<String> appnums = AuthSetF7Helper.getAppNumsFromAuthSet(null);
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter().getQFilters()
                                                                           .add(new QFilter("srcappnum", "in",
                                                                                            appnums));
        }
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("btnok".equals(key)) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            if (model == null) {
                this.getView().
                showErrorNotification(ResManager.loadKDString("体系不能为空", "DataRoleAddModelPlugin_1", "epm-epbs-formplugin", new Object[0]));
                // Returning here keeps the dialog open, so the user can pick a model and press OK
                // again.
                return;
            }
            // The node's parent id is "0", the root id of the left tree, and its data is built
            // from 0L and "epbs_model", which marks it as a model node when the parent merges it.
            TreeNode treeNode = new TreeNode("0", model.getString("id"), model
                    .getString("name"), DataRoleUtils.genTreeNodeData(0L,
                    "epbs_model"));
            // Data must be returned before close so that the parent's closed callback receives the
            // node.
            this.getView().returnDataToParent(treeNode);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        //1.编辑的回显
        super.afterCreateNewData(e);
        //1、体系id
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        // Null or empty parameters are skipped; a non-numeric value becomes 0 through
        // NumberUtils.toLong, so "abc" sets model id 0.
        if(StringUtils.isNotEmpty(modelId) ){
            this.getModel().setValue("model", Long.valueOf(NumberUtils.toLong(modelId)));
            // The incoming id is cached as the original string so a later step can compare it with
            // the edited value.
            this.getPageCache().put("originalModelId", modelId);
        }
        //2、业务体系id
        String businessModelId = (String) this.getView().getFormShowParameter().getCustomParam("businessModelId");
        if(StringUtils.isNotEmpty(businessModelId)){
            this.getModel().setValue("businessmodel",Long.valueOf(NumberUtils.toLong(businessModelId)));
            this.getPageCache().put("originalBusinessModelId", businessModelId);
        }
    }
}
