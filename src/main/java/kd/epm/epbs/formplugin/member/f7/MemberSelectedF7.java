/*
 * Backs a member picker's selected-members panel by keeping the chosen members in the page cache
 * as a map keyed by member id text. Most handlers read that map, change it, write it back with
 * cacheSelectMemberNew, then call updateSelected to redraw the "rightselect" list. initData seeds
 * the map from the parameter's selected data, and list clicks and select-all set list-sourced
 * entries to match the grid's checked rows. In single-select mode the map is cleared before each
 * click, and a double-click returns the selection to the caller.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListCache;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.base.AbstractSelectedF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;

import org.apache.commons.collections4.CollectionUtils;

public class MemberSelectedF7 extends AbstractSelectedF7 implements IMemberF7Parameter, ISelectedF7Cache {

    /**
     * Holds the picker parameter for this plugin instance; it is filled by initialize or, failing
     * that, lazily from the page cache.
     */
    private AbstractMemberF7Parameter f7Parameter = null;

    protected AbstractMemberF7Parameter getF7Parameter() {
        // When the field is empty the parameter is reloaded from the page cache, and a
        // KDBizException is thrown if none is cached, so callers never receive null.
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试", "MemberSelectedF7_1",
                        "epm-epbs-formplugin", new Object[0]));
            }
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Loading here lets later getF7Parameter calls skip the cache lookup.
        f7Parameter = loadF7Parameter(getView(), getPageCache());
    }

    @Override
    protected void initData() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        List<String> selectIds = _f7Param.getSelectIds();
        // selectIds only decides whether to run and sizes the buffers; the ids actually loaded are
        // the keys of getSelectedData.
        if (CollectionUtils.isNotEmpty(selectIds)) {
            Map<String, SelectedMember> selectedIds = new LinkedHashMap<>(selectIds.size());
             Set<Long> _memberIds =_f7Param.getSelectedData().keySet();
            // One IN filter fetches all preselected members in a single load.
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", _memberIds)};
            List<DynamicObject> selValues = new ArrayList<>(selectIds.size());
            Map<Object, DynamicObject> members = getInitMembers(_f7Param, filters);
            // Walking _memberIds keeps the selected data's key order, and ids with no loaded
            // member are skipped.
            for (Long _selectId : _memberIds) {
                DynamicObject selValue = members.get(_selectId);
                if(selValue != null) {
                    selValues.add(selValue);
                }
            }
            // Type "1" marks entries that mirror list rows, which rowClick may later drop.
            putSelectedMemberNew(selectedIds, selValues, "1"); //类型
            cacheSelectMemberNew(getPageCache(), selectedIds);
            updateSelected();
        }
    }

    /**
     * Reads id, name and number of the base entity through the cache; subclasses can override to
     * load members from elsewhere.
     */
    protected Map<Object, DynamicObject> getInitMembers(AbstractMemberF7Parameter _f7Param, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(_f7Param.baseEntityNumber(),
                "id,name,number", filters, null);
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
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // Double-click only returns in single-select mode, and only if something is chosen or a
        // choice is not required.
        if (!f7Param.isMultiSelect()) {
            Map<String, SelectedMember> selected = getSelectedIdsFromCache(getPageCache());
            if (!selected.isEmpty() || !f7Param.isMustSelected()) {
                // The view id comes from the model's "view_id" field and is cast to Long.
                f7Param.setViewId((Long) getModel().getValue("view_id"));
                returnSelectedDataNew(getView(), f7Param, selected, getDataParams());
            }
        }
    }

    /**
     * Extra parameters sent back with the result; empty unless a subclass overrides this.
     */
    protected Map<String, Object> getDataParams() {
        return Maps.newHashMap();
    }

    @Override
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {
        super.ListRowSelectAllEvent(event);
        BillList billList = (BillList) event.getSource();
        // The cached map is replaced by just the grid's selected rows, so entries of other types
        // are dropped too.
        Map<String, SelectedMember> selectedIds = getSelectRows(billList.getSelectedRows());
        cacheSelectMemberNew(getPageCache(), selectedIds);
        updateSelected();
    }

    @Override
    public void ListRowClearAllEvent(EventObject event) {
        super.ListRowClearAllEvent(event);
        // Passing null clears the cached selection.
        cacheSelectMemberNew(getPageCache(), null);
        updateSelected();
    }

    protected void rowClick(ListRowClickEvent evt) {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // The lock keeps this instance's read, modify and write of the cached map from
        // interleaving.
        synchronized (this) {
            Map<String, SelectedMember> selectedIds = getSelectedIdsFromCache(getPageCache());
            if (!_f7Param.isMultiSelect()) {
                // Single-select mode starts from an empty map, so only the clicked selection
                // remains.
                selectedIds.clear();
            }
            if (evt.getSource() instanceof BillList) {//清除上次勾选的
                BillList billList = (BillList) evt.getSource();
                if (billList != null) {
                    // Ids are collected first and removed afterwards, because removing while
                    // iterating entrySet would throw ConcurrentModificationException.
                    Set<String> removeIds = new HashSet<>(selectedIds.size());
                    Map<String, SelectedMember> _selectedIds = getSelectRows(evt.getListSelectedRowCollection());
                    for (Map.Entry<String, SelectedMember> entry : selectedIds.entrySet()) {
                        // Only type "1" entries missing from the event's current selection are
                        // removed; for example cache {10:"1", 20:"1", 30:other} with rows {20, 40}
                        // drops 10, keeps 30, and putAll then yields 20, 30 and 40.
                        if ("1".equals(entry.getValue().getType())
                                && !_selectedIds.containsKey(entry.getKey())
                        ) {
                            removeIds.add(entry.getKey());
                        }
                    }
                    for (String removeId : removeIds) {
                        selectedIds.remove(removeId);
                    }
                    selectedIds.putAll(_selectedIds);
                }
            }
            cacheSelectMemberNew(getPageCache(), selectedIds);
        }
        updateSelected();
    }

    protected Map<String, SelectedMember> getSelectRows(ListSelectedRowCollection rows) {
        // Null or empty input returns an immutable empty map, which callers only read, cache or
        // putAll.
        if (rows != null && !rows.isEmpty()) {
            Map<String, SelectedMember> selectedIds = Maps.newLinkedHashMapWithExpectedSize(rows.size());
            for(ListSelectedRow row : rows) {
                // The primary key is cast to Long, and its string form becomes the map key so it
                // matches the keys used elsewhere.
                Long pk = (Long) row.getPrimaryKeyValue();
                SelectedMember selectedMember = newSelectMember(pk, "1", getF7Parameter());//类型
                selectedIds.put(String.valueOf(pk), selectedMember);
            }
            return selectedIds;
        }
        return Collections.emptyMap();
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        super.selectRowsChange(evt);
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        synchronized (this) {
            Map<String, SelectedMember> selectedIds = getSelectedIdsFromCache(getPageCache());
            // Only single-select mode changes anything here; in multi-select the map is written
            // back unchanged.
            if (!_f7Param.isMultiSelect()) {
                selectedIds.clear();
            }
            cacheSelectMemberNew(getPageCache(), selectedIds);
        }
        updateSelected();
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        super.RemoveClick(evt);
        f7Select_remove_click(evt);
    }

    /**
     * 右侧已选列表移除：参数为空时清空全部，否则移除单个
     */
    protected void f7Select_remove_click(F7SelectedListRemoveEvent evt) {
        Object _param = evt.getParam();
        // A null parameter means clear all: both the cache and the grid's checked rows are reset.
        if (_param == null) {
            cacheSelectMemberNew(getPageCache(), null);
            removeSelectRowState(null, null);
        } else {
            String removeId = _param.toString();
            Map<String, SelectedMember> selectedIds;
            synchronized (this) {
                selectedIds = getSelectedIdsFromCache(getPageCache());
                selectedIds.remove(removeId);
                cacheSelectMemberNew(getPageCache(), selectedIds);
            }
            // The grid update runs outside the lock, using the ids that remain after the removal.
            removeSelectRowState(removeId, selectedIds.keySet());
        }
    }

    protected void removeSelectRowState(String rowId, Set<String> selectIds) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        BillList list;
        // View mode shows members in "viewmembers"; otherwise the "billlistap" grid is used.
        if (f7Param.isView()) {
            list = (BillList) getControl("viewmembers");
        } else {
            list = (BillList) getControl("billlistap");
        }
        if (rowId == null) {
            list.clearSelection();
        } else {
            list.restoreSelection(rowId);
            // The list cache is saved to the page cache so the changed selection state persists.
            new ListCache(getPageCache()).savePageCache();
        }
    }

    protected void updateSelected() {
        F7SelectedList selectedF7 = (F7SelectedList) getControl("rightselect");
        Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        for (SelectedMember member : selectedMembers.values()) {
            // Each item's value is the member id and its text is name and number, e.g. name
            // "Sales" with number "S01" shows as "Sales(S01)".
            valueTextItems.add(new ValueTextItem(String.valueOf(member.getId()),
                    member.getName() + "(" + member.getNumber() + ")"));
        }
        selectedF7.addItems(valueTextItems);
    }
}
