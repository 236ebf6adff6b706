/*
 * Backs a dialog that lists dimensions in the "dimlist" grid and lets the user pick some of them,
 * with the picks mirrored in an F7 selected list. The picks live in the page cache under
 * "cache_select": a map from id to [id, name, row index, null, "1"], turned into JSON,
 * gzip-compressed and Base64-encoded. Grid row clicks, removals from the F7 list and the initial
 * "priority_cache" parameter all change the picks in the same way: read the map, change it, write
 * it back with cacheSelect, then call updateSelected. OK returns the picked ids as a comma-joined
 * string to the parent and closes the dialog.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;

import org.jetbrains.annotations.NotNull;

public class BizModelUniquecheckFormPlugin extends AbstractFormPlugin implements RowClickEventListener, IMetaDataEntity {
    private static final String F7SELECTEDLISTAP = "f7selectedlistap";
    private static final String CACHE_SELECT = "cache_select";
    private static final String DIMLIST = "dimlist";

    /**
     * Wires the OK button, grid row clicks and both F7 remove events so that each one rewrites the
     * cached picks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        EntryGrid entryGrid = this.getControl(DIMLIST);
        entryGrid.addRowClickListener(this);
        F7SelectedList f7SelectedList = this.getControl(F7SELECTEDLISTAP);
        // The event parameter's string form is used as the cache key to drop, so it has to match
        // the id stored as the map key.
        f7SelectedList.addF7SelectedListRemoveListener(f7SelectedListRemoveEvent -> {
            this.clearSelection(f7SelectedListRemoveEvent.getParam().toString());
        });
        f7SelectedList.addF7SelectedListRemoveAllListener(new F7SelectedListRemoveListener() {
            public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
                BizModelUniquecheckFormPlugin.this.clearAllSelection();
            }
        });

    }

    /**
     * Fills the grid from the JSON list in the "dimlist" show parameter, then preselects the ids
     * named in "priority_cache".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LinkedHashMap<String, List<String>> newSelectDatas = new LinkedHashMap<>();
        String dimlistStr = (String) getView().getFormShowParameter().getCustomParam(DIMLIST);
        String cacheStr = (String) getView().getFormShowParameter().getCustomParam("priority_cache");
        Object type = getView().getFormShowParameter().getCustomParam("type");
        Set<String> cacheStrSet = new LinkedHashSet<>();
        // A LinkedHashSet keeps the order of the ids in "priority_cache" and drops repeats, so
        // "b,a,b" becomes [b, a].
        if (StringUtils.isNotEmpty(cacheStr)) {
            cacheStrSet = new LinkedHashSet<>(Arrays.asList(cacheStr.split(",")));
        }
        if (StringUtils.isNotEmpty(dimlistStr)) {
            List<Map> entryEntity = SerializationUtils.fromJsonString(dimlistStr, List.class);
            Map dimRef;
            if (entryEntity != null && entryEntity.size() > 0) {
                // The loops below pair entryEntity.get(i) with dynamicObjects.get(i), so the grid
                // must hold exactly the rows created here.
                getModel().batchCreateNewEntryRow(DIMLIST, entryEntity.size());
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(DIMLIST);
                // With no "type" parameter, rows get the dimension-type, aggregation, source and
                // view fields; otherwise they get the type, table and source-dimension fields.
                if (ObjectUtils.isEmpty(type)) {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        dimRef = entryEntity.get(i);
                        DynamicObject entry = dynamicObjects.get(i);
                        entry.set("id", dimRef.get("id"));
                        entry.set("dimnumber_l", dimRef.get("dimnumber_l"));
                        entry.set("dimname_l", dimRef.get("dimname_l"));
                        entry.set("dimtype_l", dimRef.get("dimtype_l"));
                        entry.set("aggoprttype_l", dimRef.get("aggoprttype_l"));
                        entry.set("dimdescription_l", dimRef.get("dimdescription_l"));
                        entry.set("source_l", dimRef.get("source_l"));
                        entry.set("dimview_l", dimRef.get("dimview_l"));
                        // Row i is stored as a string in slot 2, which setSelectRow later parses
                        // back to an int. A repeated id keeps only its last row.
                        newSelectDatas.put(IDUtils.toString(dimRef.get("id")), Arrays.asList(IDUtils.toString(dimRef.get("id")), entry.getString("dimname_l"), i + "", null, "1"));
                    }
                } else {
                    for (int i = 0; i < entryEntity.size(); i++) {
                        dimRef = entryEntity.get(i);
                        DynamicObject entry = dynamicObjects.get(i);
                        entry.set("id", dimRef.get("id"));
                        entry.set("dimnumber_l", dimRef.get("dimnumber_l"));
                        entry.set("dimname_l", dimRef.get("dimname_l"));
                        entry.set("type_l", dimRef.get("type_l"));
                        entry.set("dimtable_l", dimRef.get("dimtable_l"));
                        entry.set("sourcedim_l", dimRef.get("sourcedim_l"));
                        entry.set("dimdescription_l", dimRef.get("dimdescription_l"));
                        newSelectDatas.put(IDUtils.toString(dimRef.get("id")), Arrays.asList(IDUtils.toString(dimRef.get("id")), entry.getString("dimname_l"), i + "", null, "1"));
                    }
                }
            }
            // Refreshes the grid, because the rows were filled through the model's objects rather
            // than through field updates.
            getView().updateView(DIMLIST);
            // Keeps only the priority ids that match a row, in priority order. Rows a (0) and b
            // (1) with "b,a,x" give {b→row "1", a→row "0"}, and x is dropped.
            if (cacheStrSet.size() > 0) {
                LinkedHashMap<String, List<String>> result = Maps.newLinkedHashMapWithExpectedSize(cacheStrSet.size());
                cacheStrSet.stream().forEach(c -> {
                    List<String> list = newSelectDatas.get(c);
                    if (list != null && list.size() > 0) {
                        result.put(c, newSelectDatas.get(c));
                    }
                });
                cacheSelect(getPageCache(), result);
                updateSelected();
            }
        }
        // Marks the model unchanged, so the rows filled from the parameter don't count as user
        // edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setSelectRow();
    }

    /**
     * Makes the grid highlight match the cache by reading each cached entry's row index from slot
     * 2. With nothing cached, it clears the grid's selection state instead.
     */
    public void setSelectRow() {
        EntryGrid entryGrid = this.getControl(DIMLIST);
        Map<String, List<String>> result = this.getSelectedIdsFromCache(getPageCache());
        if (result.size() > 0) {
            int[] array = new int[result.size()];
            int i = 0;
            for (Iterator iterator = result.entrySet().iterator(); iterator.hasNext();i++) {
                Map.Entry<String, List<String>> entry = (Map.Entry) iterator.next();
                List<String> list = entry.getValue();
                // index 2 holds the entry row number
                int row = Integer.parseInt(list.get(2));
                array[i] = row;
            }
            entryGrid.selectRows(array, 0);
        } else {
            entryGrid.clearEntryState();
        }
    }

    /**
     * Returns the cached ids in map order, so picks from "b,a" come back as "b,a".
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                Map<String, Object> returnData = new HashMap<>(16);
                Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(getPageCache());
                Set<String> keySet = selectedMembers.keySet();
                String selectData = String.join(",", keySet);
                returnData.put("selectData", selectData);
                getView().returnDataToParent(returnData);
                getView().close();
                break;
        }
    }

    /**
     * Makes the cache match the grid's current selection while keeping the entries that are still
     * selected in place.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Map<String, List<String>> selectedIds = this.getSelectedIdsFromCache(getPageCache());
        EntryGrid entryGrid = this.getView().getControl(DIMLIST);
        int[] selectRows = entryGrid.getSelectRows();
        Set<String> removeIds = new HashSet(selectedIds.size());
        // Cache {a row 0, b row 1} with rows [1, 2] selected (b and c) removes a, keeps b in place
        // and appends c, giving {b, c}. With no rows selected, every entry is removed and the
        // cache key is cleared.
        Map<String, List<String>> _selectedIds = getSelectRows(selectRows);
        Iterator iterator = selectedIds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<String>> entry = (Map.Entry) iterator.next();
            if (!_selectedIds.containsKey(entry.getKey())) {
                removeIds.add(entry.getKey());
            }
        }
        // Ids are gathered first and removed afterwards, so the map is not changed while its entry
        // iterator is still running.
        iterator = removeIds.iterator();
        while (iterator.hasNext()) {
            String removeId = (String) iterator.next();
            selectedIds.remove(removeId);
        }
        selectedIds.putAll(_selectedIds);
        cacheSelect(getPageCache(), selectedIds);
        updateSelected();
    }

    /**
     * Builds id to [id, name, row, null, "1"] entries in the order of the given row indexes, using
     * the same layout as afterCreateNewData.
     */
    private Map<String, List<String>> getSelectRows(int[] selectRows) {
        if (selectRows != null && selectRows.length != 0) {
            Map<String, List<String>> selectedIds = Maps.newLinkedHashMapWithExpectedSize(selectRows.length);

            for (int i = 0; i < selectRows.length; ++i) {
                int selectRow = selectRows[i];
                DynamicObject row = this.getModel().getEntryRowEntity(DIMLIST, selectRow);
                String id = IDUtils.toString(row.get("id"));
                String name = row.getString("dimname_l");
                selectedIds.put(id, Arrays.asList(id, name, selectRow + "", null, "1"));
            }

            return selectedIds;
        } else {
            // The empty map cannot be changed, which works here because entryRowClick only reads
            // it (containsKey and putAll).
            return Collections.emptyMap();
        }
    }

    /**
     * A null or empty map removes the key, so getSelectedIdsFromCache then returns an empty map
     * and clearAllSelection can pass null.
     */
    public void cacheSelect(@NotNull IPageCache pageCache, Map<String, List<String>> selectDatas) {
        if (selectDatas != null && !selectDatas.isEmpty()) {
            pageCache.put("cache_select", SerializationUtils.serializeToBase64(GZIPUtils.compress(JSON.toJSONString(selectDatas))));
        } else {
            pageCache.remove("cache_select");
        }
    }

    /**
     * Removes one id picked from the F7 list, then calls setSelectRow so the grid highlight no
     * longer includes that row.
     */
    private void clearSelection(String key) {
        Map<String, List<String>> selectedIds = this.getSelectedIdsFromCache(getPageCache());
        selectedIds.remove(key);
        cacheSelect(getPageCache(), selectedIds);
        this.updateSelected();
        this.setSelectRow();
    }

    /**
     * Empties the cache and clears the grid state directly, because there are no rows left to
     * reselect.
     */
    public void clearAllSelection() {
        this.cacheSelect(getPageCache(), null);
        this.updateSelected();
        EntryGrid entryGrid = this.getView().getControl(DIMLIST);
        entryGrid.clearEntryState();
    }

    /**
     * Turns each cached entry into a value/text item from slot 0 (id) and slot 1 (name), in cache
     * order.
     */
    protected void updateSelected() {
        F7SelectedList selectedF7 = this.getControl(F7SELECTEDLISTAP);
        Map<String, List<String>> selectedMembers = this.getSelectedIdsFromCache(getPageCache());
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectedMembers.size());
        Iterator iterator = selectedMembers.values().iterator();
        while (iterator.hasNext()) {
            List<String> member = (List<String>) iterator.next();
            valueTextItems.add(new ValueTextItem(member.get(0), member.get(1)));
        }
        selectedF7.addItems(valueTextItems);
    }

    /**
     * Decodes the cache in the reverse order of cacheSelect: Base64, then gunzip, then JSON. Each
     * call builds a fresh map, so callers must write their changes back through cacheSelect.
     */
    LinkedHashMap<String, List<String>> getSelectedIdsFromCache(@NotNull IPageCache pageCache) {
        String _cacheStr = pageCache.get("cache_select");
        LinkedHashMap<String, List<String>> selectDatas;
        if (StringUtils.isNotEmpty(_cacheStr)) {
            _cacheStr = GZIPUtils.uncompressToString((byte[]) SerializationUtils.deSerializeFromBase64(_cacheStr));
            selectDatas = JSON.parseObject(_cacheStr, LinkedHashMap.class);
        } else {
            // A missing or empty cache value means nothing is picked.
            selectDatas = new LinkedHashMap<>();
        }
        return selectDatas;
    }
}
