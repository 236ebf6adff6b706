/*
 * Preset parameter list that changes its behaviour only when opened with the custom parameter
 * showallparam equal to the string "true". In that mode it hides the toolbar buttons and a panel,
 * filters rows by model and optional node ids, and shows the number column as plain text. All
 * three hooks test the flag through isShowallparam, so a list opened any other way behaves exactly
 * like its base class.
 */
package kd.epm.epbs.formplugin.param;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class PresetParamListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(isShowallparam()){
            getView().setVisible(false,"bar_new","bar_delete","bar_reset",
                    "bar_allparam","bar_check","bar_more","bar_refresh","bar_exit","flexpanelap");

        }
    }

    /**
     * Compares against the literal string, so a missing parameter or a Boolean value does not
     * count as set.
     */
    private boolean isShowallparam(){
       return "true".equals(getView().getFormShowParameter().getCustomParam("showallparam"));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(isShowallparam()){
            List<Long> nodeIds = (List<Long>)getView().getFormShowParameter().getCustomParam("nodeids");
            // Prefixing an empty string turns a missing parameter into "null", which
            // NumberUtils.toLong maps to 0, so the filter then uses model 0.
            long modelId= NumberUtils.toLong(""+getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // Left-joins each parameter to its entry rows for this model, so parameters with no
            // matching entry row are still listed.
            QFilter qFilter = QFilter.join("id", "entryentity.id",
                    new QFilter("entryentity.model", "=", modelId), ORMHint.JoinHint.LEFT,true);
            // Keeps rows whose entry model is this model or 0, or has no entry model at all.
            qFilter.and(new QFilter("entryentity.model","in", Arrays.asList(modelId,0L)).or("entryentity.model","is null",null));
            // A second query collects the ids of preset parameters linked to any of the given
            // nodes and limits the list to those ids. An empty node list adds no node restriction.
            if(!nodeIds.isEmpty() ){
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epbs_preset_param", "id", new QFilter[]{
                        new QFilter("nodeids.fbasedataid", "in", nodeIds)
                });
                List<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                qFilter.and("id", "in", ids);
            }
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if(isShowallparam()){
            // Without the hyperlink, clicking a number in this mode does not open the parameter.
            IListColumn listColumn = args.getListColumn("number");
            listColumn.setHyperlink(false);
        }
    }
}
