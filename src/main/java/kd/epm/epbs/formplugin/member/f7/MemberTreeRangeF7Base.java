/*
 * Drives a member picker dialog that adds a custom-property tree beside the member tree and keeps
 * the chosen members in a page-cached map keyed by id string, mirrored row by row in the
 * "entryentity" grid. Checking or, in single-select mode, clicking a node loads the member, sets
 * its scope, writes a grid row, then re-caches the map. Unchecking removes the matching grid rows
 * and map entry. A search on the property tree steps forward or backward through matching property
 * values, using a cached current match as the position and wrapping around when nothing lies past
 * it.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberTreeRangeF7Base extends MemberTreeF7Base implements TabSelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registers the property search box and its up/down buttons, turns off "cpn" on each tree,
        // forces single-check trees when the parameter disallows multi-select, and wires tree and
        // tab listeners; the property tree is set up only when custom properties are both
        // requested and allowed.
        Search search = this.getControl("propertysearch");
        if (search != null) {
            search.addEnterListener(this);
        }
        this.addClickListeners("propertyup", "propretydown");
        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        TreeView treeView = this.getControl("lefttree");
        if (treeView != null) {
            Map<String, Object> properties = treeView.getCustomProperties();
            properties.put("cpn", false);
            this.getView().updateControlMetadata("lefttree", properties);
            if (!_f7Param.isMultiSelect()) {
                treeView.setMulti(_f7Param.isMultiSelect());
            }
        }
        if (_f7Param.isShowCustomProperty() && _f7Param.canShowCustomProperty()) {
            TreeView propertyTree = this.getControl("treeproperty");
            if (propertyTree != null) {
                Map<String, Object> properties = propertyTree.getCustomProperties();
                properties.put("cpn", false);
                this.getView().updateControlMetadata("treeproperty", properties);
                if (!_f7Param.isMultiSelect()) {
                    propertyTree.setMulti(_f7Param.isMultiSelect());
                    // The click listener goes only on the single-select property tree because
                    // treeNodeClick acts only when multi-select is off.
                    BaseTreeBuilder.registerNodeListener(propertyTree, this);
                }
                BaseTreeBuilder.registerNodeCheckListener(propertyTree, this);
                BaseTreeBuilder.registerQueryListener(propertyTree, this);
            }
        }
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    protected void initUI() {
        super.initUI();
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // Both conditions must hold for the property tree to show; failing either one disables and
        // hides the tree and its tab.
        if (!f7Param.isShowCustomProperty() || !f7Param.canShowCustomProperty()) {
            this.getView().setEnable(false, "treeproperty", "tabproperty");
            this.getView().setVisible(false, "treeproperty", "tabproperty");
        }
        // The show type syncs both ways: a value in the parameter is pushed to the model,
        // otherwise the model's current value is copied back into the parameter.
        if (StringUtils.isNotEmpty(f7Param.getShowType())) {
            this.getModel().setValue("showtype", f7Param.getShowType());
        } else {
            f7Param.setShowType(String.valueOf(this.getModel().getValue("showtype")));
        }

        ComboEdit showScope = this.getControl("showscope");

        // The scope combo is filled from the parameter's range items before the default is set, so
        // the default must be one of those items.
        showScope.setComboItems(f7Param.getRangeItems());
        this.setDefaultValue(f7Param, "showscope");

        // 层次显影锁定默认值
        if (f7Param.isLockRangeSelect()) {
            this.getView().setEnable(false,"showscope");
        }

    }

    /**
     * 设置默认值：优先设置了defRangeValue值， 否则设置为"10"。
     *
     * @param f7Param 参数
     * @param controlKey 控件标识
     */
    protected void setDefaultValue(AbstractMemberF7Parameter f7Param, String controlKey) {
        if (f7Param.getDefRangeValue() != null) {
            this.getModel().setValue(controlKey, f7Param.getDefRangeValue());
        } else {
            this.getModel().setValue(controlKey, "10");
        }
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void init_base() {
        super.init_base();
        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        // The show-disabled checkbox starts from the parameter's flag.
        this.getModel().setValue("cbshowdisable", _f7Param.isShowDisable());
    }

    @Override
    protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
        if (f7Param == null) {
            f7Param = this.getF7Parameter();
        }
        super.init_leftTree(f7Param);
        if (f7Param.isShowCustomProperty() && f7Param.canShowCustomProperty()) {
            // Cache keys are id strings, so they are parsed to Long before the property tree is
            // built with the current selection.
            Map<String, SelectedMember> selectedIdsFromCache = this.getSelectedIdsFromCache(this.getPageCache());
            Set<Long> selectIds
                    = selectedIdsFromCache.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());
            f7Param.getCustomPropertyTreeBuilder(f7Param).buildTree(this.getControl("treeproperty"), this.getPageCache(),
                    selectIds);
        }
    }

    @Override
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        super.propertyChanged_view(evt);
        AbstractMemberF7Parameter f7Parameter = this.getF7Parameter();
        // When the parameter asks for it, any view property change wipes the chosen members.
        if (f7Parameter.isClearSelectWhenChangeView()) {
            // 清空已选择成员
            F7CommonUtils utils = F7CommonUtils.get();
            utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
        }
    }

    @Override
    protected void clearSelected() {
        super.clearSelected();
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // Resetting the ids and re-caching the parameter means later reads of the cached parameter
        // also see an empty selection.
        f7Param.setSelectIds(Collections.EMPTY_LIST);
        this.cacheF7Parameter(this.getPageCache(), f7Param);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        super.treeNodeCheck(evt);
        boolean checked = evt.getChecked();
        String nodeId = (String) evt.getNodeId();
        // A node without an id is ignored.
        if (nodeId == null) {
            return;
        }
        if (evt.getSource() instanceof TreeView) {
            String type = F7CommonUtils.get().getDataType(((TreeView) evt.getSource()));
            // The cached map is read, changed and written back inside one lock on this plugin
            // instance.
            synchronized (this) {
                LinkedHashMap<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(this.getPageCache());
                if (checked) {
                    AbstractMemberF7Parameter f7Param = this.getF7Parameter();
                    // In single-select mode a second check is refused once any member is chosen,
                    // and the map is left unchanged.
                    if (!f7Param.isMultiSelect() && !selectedMembers.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许多选，请确认。", "MemberTreeRangeF7Base_1", "epm-epbs-formplugin"), 500);
                        return;
                    }

                    // A node already in the map is not added again. The node data is taken from
                    // the tree's checked nodes, matched on "id".
                    if (!selectedMembers.containsKey(nodeId)) {
                        TreeView treeView = (TreeView) evt.getSource();
                        List<Map<String, Object>> nodes = treeView.getTreeState().getCheckedNodes();
                        Map<String, Object> node = null;
                        for (Map<String, Object> _node : nodes) {
                            if (nodeId.equals(_node.get("id"))) {
                                node = _node;
                                break;
                            }
                        }
                        if (node != null) {
                            selectedNode(node, selectedMembers, type);
                        }
                    }

                } else {
                    unSelectedNode(nodeId, selectedMembers);
                }
            }

        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // Clicks select only in single-select mode: the map is cleared and a minimal node with id
        // and parent id replaces the earlier choice.
        if (!f7Param.isMultiSelect()) {
            String nodeId = (String) evt.getNodeId();
            if (StringUtils.isNotEmpty(nodeId)) {
                String type = F7CommonUtils.get().getDataType(((TreeView) evt.getSource()));
                synchronized (this) {
                    LinkedHashMap<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(this.getPageCache());
                    selectedMembers.clear();
                    Map<String, Object> node = new HashMap<>();
                    node.put("id", nodeId);
                    node.put("parentid", evt.getParentNodeId());
                    selectedNode(node, selectedMembers, type);
                }

            }
        }
    }

    /**
     * Steps run in order: load the member, set its scope, write its grid row (which gives its row
     * index), put it in the map, then cache the map. If the member cannot be loaded, nothing
     * changes.
     */
    private void selectedNode(@NotNull Map<String, Object> node, @NotNull LinkedHashMap<String, SelectedMember> selectedMembers, @NotNull String type) {
        SelectedMember selectedMember = getSelectedMember(node, type);
        if (selectedMember != null) {
            fillSpecialField(type, selectedMember);
            fillBillList(selectedMember);
            putSelectedMemberNew(selectedMembers, selectedMember);
            cacheSelectMemberNew(this.getPageCache(), selectedMembers);
        }
    }

    protected void fillSpecialField(@NotNull String type, SelectedMember selectedMember) {

        // 自定义属性 scope锁定为10
        if ("2".equals(type)) {
            selectedMember.setScope(10);
        } else {
            selectedMember.setScope(this.getShowRange());
        }

    }

    protected SelectedMember getSelectedMember(Map<String, Object> node, String type) {
        SelectedMember selectedMember = instanceSelectedMember();
        // The node id is turned into a Long and the member is read from the entity that matches
        // its type; a null result means it was not found.
        return selectedMember.loadMember(IDUtils.toLong(node.get("id")), type, this.getF7Parameter());
    }

    @NotNull
    protected SelectedMember instanceSelectedMember() {
        return new SelectedMember();
    }

    private int getShowRange() {
        // Reads the scope combo as an int, falling back to 10 when nothing is selected.
        String showScope = (String) this.getModel().getValue("showscope");
        if (showScope != null) {
            return Integer.parseInt(showScope);
        }
        return 10;
    }

    protected void fillBillList(@NotNull SelectedMember selectedMember) {
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // In single-select mode the grid is emptied first, so it never holds more than one row.
        if (!f7Param.isMultiSelect()) {
            this.getModel().deleteEntryData("entryentity");
        }
        int rowIndex = this.getModel().createNewEntryRow("entryentity");
        // The row index is stored on the member so its row can be found again.
        selectedMember.setRowIndex(rowIndex);
        this.getModel().setValue("memberid", selectedMember.getId(), rowIndex);
        this.getModel().setValue("name", selectedMember.getName(), rowIndex);
        this.getModel().setValue("number", selectedMember.getNumber(), rowIndex);
        // The grid's scope cell holds the number as a string.
        this.getModel().setValue("scope", String.valueOf(selectedMember.getScope()), rowIndex);
        this.getModel().setValue("type", selectedMember.getType(), rowIndex);

        // 自定义属性成员设置scope锁定， 层次成员也要锁定
        if ("2".equals(selectedMember.getType()) || this.getF7Parameter().isLockRangeSelect()) {
            this.getView().setEnable(false, rowIndex, "scope");
        }

        // 只有级次类型才允许编辑级次字段
        int scope = selectedMember.getScope();
        this.getView().setEnable(scope == 170 || scope == 180, rowIndex, "level");
    }

    protected void unSelectedNode(@NotNull Object nodeId, @NotNull LinkedHashMap<String, SelectedMember> selectedMembers) {
        // Every grid row whose "memberId" equals the node id is collected, and the id string is
        // removed from the map; all matched rows are then deleted in one call.
        Long memberId = IDUtils.toLong(nodeId);
        Set<Integer> rowIndex = Sets.newHashSetWithExpectedSize(selectedMembers.size());
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        int in = selMembers.size();
        for (int i = 0; i < in; i++) {
            DynamicObject selMember = selMembers.get(i);
            if (selMember.getLong("memberId") == memberId) {
                rowIndex.add(i);
                selectedMembers.remove(IDUtils.toString(nodeId));
            }
        }
        if (!rowIndex.isEmpty()) {
            int[] _rowIndex = rowIndex.stream().mapToInt(x -> x).toArray();
            this.getModel().deleteEntryRows("entryentity", _rowIndex);
        }

        // A "parent" field that points at the removed member is cleared; forms without that
        // property skip this step.
        IDataEntityProperty property = this.getModel().getProperty("parent");
        if (property != null) {
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            if (parent != null) {
                if (parent.getLong("id") == IDUtils.toLong(nodeId)) {
                    this.getModel().setValue("parent", null);
                }
            }
        }

        // The map is re-cached even when no row matched.
        cacheSelectMemberNew(this.getPageCache(), selectedMembers);
    }

    @Override
    protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {
        super.treeStepLoad(treeView, nodeId);
        // Only the property tree is lazily loaded here: the expanded node's children are fetched
        // through the builder, using the "CACHE_TREE_PROPERTY_NODE_DATA" cache key and the ids
        // selected so far.
        if ("treeproperty".equals(treeView.getKey())) {
            Map<String, SelectedMember> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
            AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
            _f7Param.getCustomPropertyTreeBuilder(_f7Param).stepLoadTree(treeView, Collections.singletonList(nodeId),
                    "CACHE_TREE_PROPERTY_NODE_DATA", null,
                    IDUtils.toLongs(selectedMembers.keySet()), this.getPageCache());
        }
    }

    @Override
    protected void showTree(@NotNull AbstractMemberF7Parameter f7Param) {
        // Both trees get the same set of selected ids from the cached map.
        Map<String, SelectedMember> selectedMembers = getSelectedIdsFromCache(this.getPageCache());
        Set<Long> selectedMemberIds = IDUtils.toLongs(selectedMembers.keySet());

        // 首次加载树
        TreeView view = (TreeView) this.getControl("lefttree");
        f7Param.getTreeBuilder(f7Param).buildTree(view, this.getPageCache(), selectedMemberIds);

        TreeView propTree = this.getControl("treeproperty");

        f7Param.getCustomPropertyTreeBuilder(f7Param).buildTree(propTree, getPageCache(), selectedMemberIds);
    }

    @Override
    protected void searchProperty(Search search, String searchText) {
        // Pressing enter searches downward.
        searchProperty(searchText, true);
    }

    @Override
    protected void click_PropertySearchDown(EventObject evt) {
        Search search = (Search) getControl("propertysearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), true);
        }
    }

    @Override
    protected void click_PropertySearchUp(EventObject evt) {
        Search search = (Search) getControl("propertysearch");
        if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
            searchProperty(search.getSearchKey(), false);
        }
    }

    /**
     * Looks for the next match after the cached position; if none lies beyond it, the search
     * restarts from the top. A match becomes the new cached position and is opened in the property
     * tree. If nothing matches, a tip is shown and the position is cleared so the next search
     * starts fresh.
     */
    private void searchProperty(String searchText, boolean hasDown) {
        log.info("begin-searchProperty.");
        AbstractMemberF7Parameter _f7Param = this.getF7Parameter();
        Map<String, Object> currPropertyValue = this.getSearchPropertyByCache(this.getPageCache());// 当前的缓存数据
        List<Object> propertyIds = queryProperty(_f7Param);
        // 查询属性数据
        DynamicObject propValue = queryPropertyValue(propertyIds, currPropertyValue, searchText, hasDown);
        if (propValue == null && currPropertyValue != null) {
            propValue = queryPropertyValue(propertyIds, null, searchText, hasDown);
        }

        if (propValue != null) {
            String propertyId = propValue.getString("property.id");
            String propValueId = propValue.getString("id");
            // 缓存
            this.cacheSearchPropertyTree(this.getPageCache(), propValue);
            // 展开
            TreeView propView = this.getControl("treeproperty");
            if (propView != null) {
                Map<String, SelectedMember> selectedMembers = this.getSelectedIdsFromCache(this.getPageCache());
                try {
                    // 记录加载
                    _f7Param.getCustomPropertyTreeBuilder(_f7Param).stepLoadTree(propView,
                            Arrays.asList(propertyId, propValueId), "CACHE_TREE_PROPERTY_NODE_DATA",
                            propValueId,
                            IDUtils.toLongs(selectedMembers.keySet()), this.getPageCache());
                } catch (Exception e) {
                    log.error("stepLoadTree-error", e);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberTreeRangeF7Base_2", "epm-epbs-formplugin"), 1000);
            this.clearSearchPropertyCache(this.getPageCache());
        }
        log.info("end-searchProperty.");
    }

    private List<Object> queryProperty(AbstractMemberF7Parameter f7Param) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        // Returns at most 100 property ids for the parameter's model and dimension, ordered by
        // number.
        return QueryServiceHelper.queryPrimaryKeys(f7Param.getCustomPropertyForm(), builder.toArray(), "number", 100);
    }

    private DynamicObject queryPropertyValue(List<Object> propertyIds,
            Map<String, Object> currPropertyValue, String searchText, boolean hasDown) {
        if (propertyIds == null || propertyIds.isEmpty()) {
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add("property", "in", propertyIds);

        // Position is compared on the pair (property number, value number). Searching down from
        // property "P02" value "V05" accepts P03 and later, or P02 with a value number above V05;
        // searching up mirrors this.
        if (currPropertyValue != null) {
            String propertyNumber = (String) currPropertyValue.get("property.number");
            String propValNumber = (String) currPropertyValue.get("number");
            if (hasDown) {
                builder.add(new QFilter("property.number", ">", propertyNumber)
                        .or(new QFilter("property.number", "=", propertyNumber).and("number", ">", propValNumber)));
            } else {
                builder.add(new QFilter("property.number", "<", propertyNumber)
                        .or(new QFilter("property.number", "=", propertyNumber).and("number", "<", propValNumber)));
            }
        }

        // Text matches either number or name as a substring.
        builder.add(new QFilter("number", "like", "%" + searchText + "%")
                .or("name", "like", "%" + searchText + "%"));
        // The sort order follows the direction, and the query returns only one row, so that row is
        // the nearest match in that direction.
        String order = hasDown ? "property.number,number" : "property.number desc,number desc";

        DynamicObjectCollection values = QueryServiceHelper.query(this.getF7Parameter().getCustomPropertyValueForm(),
                "id,number,name,property.id,property.number", builder.toArray(), order, 1);
        return (values == null || values.size() == 0) ? null : values.get(0);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // While the property tab is active, the show-disabled checkbox and the scope combo are
        // locked; returning to the member tab unlocks them.
        if ("tabproperty".equals(tabKey)) {
            this.getView().setEnable(Boolean.valueOf(false), "cbshowdisable", "showscope");
        } else if ("tabmember".equals(tabKey)) {
            this.getView().setEnable(Boolean.valueOf(true), "cbshowdisable", "showscope");
        }
    }
}
