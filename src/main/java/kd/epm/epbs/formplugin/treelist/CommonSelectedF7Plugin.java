/*
 * F7 picker that keeps the chosen rows in the page cache as a serialized List<ListSelectedRow>
 * through ICommonSelectedF7Cache. The picker has a bill list ("billlistap") and a right-hand
 * selected list ("rightselect"). Each list event reads the cached list under a lock on the plugin,
 * changes it and writes it back. updateSelected then redraws the right-hand list from the cache.
 * initData preloads records passed in through the context. The btnok button, or a double-click in
 * a single-select list, returns the cached rows to the parent and closes the view.
 */
package kd.epm.epbs.formplugin.treelist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.member.f7.base.AbstractSelectedF7;

import org.apache.commons.collections4.CollectionUtils;

public class CommonSelectedF7Plugin extends AbstractSelectedF7 implements ICommonSelectedF7Cache<List<ListSelectedRow>> {

    private TreeListF7Context _ctx;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // CommonTreeListF7Plugin.refreshLeftBillIst checks this parameter for non-null and then
        // refreshes without clearing the list selection.
        e.getFormShowParameter().setCustomParam("enableListSelected",1);
    }

    protected TreeListF7Context getCtx() {
        // Built lazily once per plugin instance from the form's show parameter.
        if (_ctx == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            _ctx = TreeListSelectedF7Helper.getCtx(formShowParameter);
        }
        return _ctx;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    @Override
    protected void initData() {
        Collection<Object> selectRecords = getCtx().getSelectRecords();
        if (CollectionUtils.isNotEmpty(selectRecords)) {
            // The preloaded rows follow the query's result order, not the order of selectRecords;
            // ids with no matching record are simply absent.
            QFilter[] filters = {new QFilter("id", "in", selectRecords)};
            DynamicObjectCollection dys = QueryServiceHelper.query(getBillList().getBillFormId(), "id,name,number", filters);
            List<ListSelectedRow> list = new ArrayList<>(dys.size());
            buildSelectedMember(dys, (id, number, name) -> {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(id);
                listSelectedRow.setNumber(number);
                listSelectedRow.setName(name);
                list.add(listSelectedRow);
            });
            cacheSelectMember(getPageCache(), list);
            updateSelected();
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        rowClick(evt);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        rowClick(evt);

        // Only a single-select list returns on double-click; a multi-select list waits for btnok.
        if (!getBillList().isMulti()) {
            // With the null-default getter this can be null when nothing is cached, and the
            // single-select path below still returns it.
            List<ListSelectedRow> selected = getSelectedIdsFromCache(getPageCache());
            if (CollectionUtils.isNotEmpty(selected) || !getBillList().isMulti()) {
                returnSelectedData(selected);
            }
        }
    }

    protected void returnSelectedData(List<ListSelectedRow> selectData) {

        // An empty or null selection is refused only in multi-select mode; single-select mode
        // returns whatever it is given.
        if (getBillList().isMulti() && (selectData == null || selectData.isEmpty())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                    "CommonSelectedF7Plugin_1",
                    "epm-epbs-formplugin"));
            return;
        }
        this.getView().returnDataToParent(selectData);
        this.getView().close();
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent args) {
        super.ListRowSelectAllEvent(args);
        BillList billList = (BillList) args.getSource();
        // Select-all replaces the cached selection with the list's selected rows instead of
        // merging them.
        cacheSelectMember(getPageCache(), billList.getSelectedRows());
        updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);
        cacheSelectMember(getPageCache(), null);
        updateSelected();
    }

    protected void rowClick(ListRowClickEvent evt) {
        // The lock covers the read-modify-write of the cached list; updateSelected runs after it
        // is released.
        synchronized (this) {
            List<ListSelectedRow> selectedIds = getSelectedIdsFromCacheWithDefault(getPageCache(), Collections::emptyList);
            List<ListSelectedRow> rows = new ArrayList<>(selectedIds);
            // Single-select mode starts from an empty list, so only the rows in this event remain.
            if (!getBillList().isMulti()) {
                rows.clear();
            }
            if (evt.getSource() instanceof BillList) {
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    ListSelectedRow clicked = evt.getCurrentListSelectedRow();
                    // Keys are compared as strings, so a Long 5 and "5" match. For example, with
                    // cache [1,2], a click on row 2 and a selected collection [1,3], row 2 is
                    // removed, giving [1], and row 3 is added, giving [1,3]. A deselected clicked
                    // row therefore drops out, while a clicked row that is still selected comes
                    // back through the collection.
                    rows.removeIf(r -> clicked != null && (clicked.getPrimaryKeyValue() + "").equals(r.getPrimaryKeyValue() + ""));
                    for (ListSelectedRow row : evt.getListSelectedRowCollection()) {
                        if (rows.stream().noneMatch(r -> (row.getPrimaryKeyValue() + "").equals(r.getPrimaryKeyValue() + ""))) {
                            rows.add(row);
                        }
                    }
                }
            }
            cacheSelectMember(getPageCache(), rows);
        }
        updateSelected();
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        synchronized (this) {
            // In multi-select mode the cached list is written back unchanged; in single-select
            // mode it becomes empty, which removes the cache key.
            List<ListSelectedRow> selectedIds = new ArrayList<>((Collection<ListSelectedRow>) getSelectedIdsFromCacheWithDefault(getPageCache(), Collections::emptyList));
            if (!getBillList().isMulti()) {
                selectedIds.clear();
            }
            cacheSelectMember(getPageCache(), selectedIds);
        }
        updateSelected();
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object param = evt.getParam();
        // A null parameter means "remove all": the cache key is dropped and the list selection
        // cleared.
        if (param == null) {
            // 移除所有选中
            cacheSelectMember(getPageCache(), null);
            removeSelectRowState(null);
        } else {
            String removeId = param.toString();
            synchronized (this) {
                List<ListSelectedRow> selectedIds = new ArrayList<>((Collection<ListSelectedRow>) getSelectedIdsFromCacheWithDefault(getPageCache(), Collections::emptyList));
                // Matching uses the string form of each primary key, against the parameter's
                // toString.
                selectedIds.removeIf(row -> removeId.equals(row.getPrimaryKeyValue() + ""));
                cacheSelectMember(getPageCache(), selectedIds);
            }
            removeSelectRowState(removeId);
        }
    }

    protected void removeSelectRowState(String rowId) {
        BillList list = getControl("billlistap");
        if (rowId == null) {
            list.clearSelection();
        } else {
            // After restoring the list selection for this row id, the list state is saved back
            // into the page cache.
            list.restoreSelection(rowId);
            new ListCache(getPageCache()).savePageCache();
        }
    }

    protected void updateSelected() {
        F7SelectedList selectedF7 = getControl("rightselect");
        List<ListSelectedRow> selectedMembers = getSelectedIdsFromCacheWithDefault(getPageCache(), Collections::emptyList);
        List<ValueTextItem> valueTextItems = new ArrayList<>(10);
        for (ListSelectedRow member : selectedMembers) {
            // Each item's value is the primary key as text, and its label is "name(number)", for
            // example "Cash(1001)".
            valueTextItems.add(new ValueTextItem(member.getPrimaryKeyValue() + "", member.getName() + "(" + member.getNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnok".equals(key)) {
            // No default supplier here, so an absent cache gives null, and CollectionUtils.isEmpty
            // treats null as empty.
            List<ListSelectedRow> selectedIdsFromCache = getSelectedIdsFromCache(getPageCache());
            if (CollectionUtils.isEmpty(selectedIdsFromCache)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据",
                        "CommonSelectedF7Plugin_2",
                        "epm-epbs-formplugin"));
                return;
            }
            this.getView().returnDataToParent(selectedIdsFromCache);
            this.getView().close();
        }
    }


}
