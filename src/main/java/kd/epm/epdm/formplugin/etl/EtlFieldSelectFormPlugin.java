/*
 * Field picker dialog. On opening, and on each search, it rebuilds the field entry from
 * EtlFieldSelectFormPluginHelper using the data model id, the keyword and the already-selected
 * list, then narrows it to filterList when one is given. Confirming checks the grid selection
 * against the single flag, returns one map per selected row to the parent, and closes. The
 * selected grid indexes are used directly as positions in the entry collection.
 */
package kd.epm.epdm.formplugin.etl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.EtlFieldSelectFormPluginHelper;

/**
 * 字段选择（epdm_etl_field_select）：列出数据模型（resourceId）的字段，返回所选字段给任务向导
 * 参数：customData 原样带回；selectList 已选字段（不再列出）；filterList 只列出这些字段；single 只能选一个
 */
public class EtlFieldSelectFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private static final String ENTRY = "fieldentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The search box is registered here so that its Enter events reach search().
        Search search = getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first load uses a null keyword.
        loadFields(null);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        loadFields(evt.getText());
    }

    private void loadFields(String keyword) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        List<String> selectList = (List<String>) params.get("selectList");
        List<String> filterList = (List<String>) params.get("filterList");
        // Clearing first makes each search replace the list instead of appending to it.
        getModel().deleteEntryData(ENTRY);
        for (Map<String, Object> field : EtlFieldSelectFormPluginHelper.getFieldsByDataModel(D.l(params.get("resourceId")), keyword, selectList)) {
            // A null filterList means no narrowing, and an empty one hides every field. The match
            // compares the fullnumber value as text, exactly.
            if (filterList != null && !filterList.contains(D.s(field.get("fullnumber")))) {
                continue;
            }
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("field", field.get("fullnumber"), row);
            getModel().setValue("label", field.get("label"), row);
            getModel().setValue("data_type", field.get("data_type"), row);
            getModel().setValue("is_primary_key", D.x(field.get("is_primary_key")), row);
            getModel().setValue("is_required", D.x(field.get("is_required")), row);
        }
        // The entry is refreshed once, after all rows are set.
        getView().updateView(ENTRY);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"btnok".equals(args.getOperateKey())) {
            return;
        }
        int[] rows = ((EntryGrid) getControl(ENTRY)).getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择字段。", "EtlFieldSelectFormPlugin_1", "epm-epbs-formplugin"));
            return;
        }
        // The single-field limit is checked only here, at confirm time.
        boolean single = D.x(getView().getFormShowParameter().getCustomParam("single"));
        if (single && rows.length > 1) {
            getView().showTipNotification(ResManager.loadKDString("只能选择一个字段。", "EtlFieldSelectFormPlugin_2", "epm-epbs-formplugin"));
            return;
        }
        Object customData = getView().getFormShowParameter().getCustomParam("customData");
        DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY);
        List<Map<String, Object>> selected = new ArrayList<>(rows.length);
        for (int row : rows) {
            DynamicObject field = entries.get(row);
            Map<String, Object> item = new HashMap<>(16);
            // Each value goes under two keys with the same content (field/fullnumber,
            // label/fulllabel, type/data_type), so the parent can read either name.
            item.put("field", field.getString("field"));
            item.put("fullnumber", field.getString("field"));
            item.put("label", field.getString("label"));
            item.put("fulllabel", field.getString("label"));
            item.put("type", field.getString("data_type"));
            item.put("data_type", field.getString("data_type"));
            item.put("is_primary_key", field.getBoolean("is_primary_key"));
            item.put("is_required", field.getBoolean("is_required"));
            // The same customData object from the show parameters is attached, unchanged, to every
            // item.
            item.put("customData", customData);
            selected.add(item);
        }
        // The data is handed back first, and only then does the dialog close.
        getView().returnDataToParent(selected);
        getView().close();
    }
}
