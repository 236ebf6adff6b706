/*
 * Backs a dialog for choosing a range of dimension members, keeping the grid "entryentity" in step
 * with a page-cache map of SelectedMember entries keyed by member id. The selector parameter is
 * read from the page cache when needed and read again when its cached version number changes.
 * Edits to a row's scope, level or exclude value are written into the cached map under a lock.
 * Remove, clear and submit then read that map, and submit returns only members still shown in the
 * grid. Search steps up or down through the grid from a row index kept in the page cache.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.base.AbstractRangeF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员范围选择器
 */
public class MemberRangeF7 extends AbstractRangeF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache {

    /**
     * 参数
     */
    private AbstractMemberF7Parameter f7Parameter = null;

    /**
     * 获取成员选择器参数
     */
    protected AbstractMemberF7Parameter getF7Parameter() {
        // 判断参数版本是否变化
        if (f7Parameter != null) {
            // A null version keeps the current parameter; otherwise the version string is parsed
            // as a long and compared with the one the held parameter carries.
            String version = this.getF7ParamVersion(getPageCache());
            // 版本不一样则重新获取
            if (version != null
                    && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
                // Clearing the field makes the block below fetch the newer parameter from the page
                // cache.
                f7Parameter = null;
            }
        }
        // 不存在时从缓存获取
        if (Objects.isNull(f7Parameter)) {
            // check() and loadData() run only when the parameter is fetched here, so a held
            // instance that is reused skips them.
            f7Parameter = this.getF7FromCache(getPageCache());
            if (Objects.isNull(f7Parameter)) {
                // A null result means the page cache holds no parameter, so the user is asked to
                // leave and reopen the page.
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试",
                        "MemberRangeF7_1", "epm-epbs-formplugin"));
            }
            // 检查参数
            f7Parameter.check();
            // 加载参数
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The parameter is stored straight into the field, and getF7Parameter reuses it until the
        // cached version differs.
        this.f7Parameter = this.loadF7Parameter(this.getView(), getPageCache());

        // The dimension name fills the %1 placeholder of the caption; nothing is set when the
        // label is absent or no parameter was loaded.
        Label caption = getControl("caption");
        if (caption != null && this.f7Parameter != null) {
            caption.setText(ResManager.loadResFormat(
                    ResManager.loadKDString("%1维度成员", "MemberRangeF7_2", "epm-epbs-formplugin"),
                    "MemberListF7_3", "epm-eb-formplugin"
                    , f7Parameter.getDimensionName()));
        }
    }

    /**
     * 初始化UI
     */
    @Override
    protected void initUI(EventObject evt) {
        // 参数
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // 范围
        ComboEdit rangeEdit = (ComboEdit) this.getControl("scope");
        // The scope drop-down lists only the range items the parameter offers.
        rangeEdit.setComboItems(f7Param.getRangeItems());

        // 层级
        this.getView().setVisible(f7Param.isShowLevel(), "level");

        // 排除
        this.getView().setVisible(f7Param.isShowExclude(), "exclude");
    }

    /**
     * 显示数据之前处理
     */
    @Override
    protected void showUI() {

    }

    @Override
    protected void initData() {
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        // addMember is a hook that does nothing here, so the grid starts empty unless a subclass
        // fills it.
        this.addMember(this.getView(), this.getModel(), this.getPageCache(), "entryentity", f7Param);
    }

    /**
     * 将选中的成员添加到界面, 默认不处理
     */
    protected void addMember(@NotNull IFormView view,
                             @NotNull IDataModel dataModel,
                             @NotNull IPageCache pageCache,
                             @NotNull String controlKey,
                             @NotNull AbstractMemberF7Parameter f7Param) {
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent args) {
        // After binding, rows are locked one at a time: scope is locked for all rows when the
        // parameter locks range selection, or for rows whose type is "2"; level is locked when the
        // level column shows and the scope is neither 170 nor 180. For example, if range selection
        // is not locked and a row has type "2" and scope "170", only scope is disabled.
        super.entryGridBindData(args);

        // 参数
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // 成员范围锁定
        boolean isLockRange = f7Param.isLockRangeSelect();

        // 显示层级
        boolean isShowLevel = f7Param.isShowLevel();

        // 锁定范围或显示层级, 且绑定数据不为空
        if ((isLockRange || isShowLevel)
                && args.getRows() != null) {
            // Rows are only ever disabled here; enabling level again is left to
            // propertyChanged_scope.
            for (RowDataEntity entity: args.getRows()) {

                // 获取行号
                final int rowIndex = entity.getRowIndex();
                DynamicObject selected = entity.getDataEntity();
                if (selected == null) {
                    continue;
                }

                boolean lockScope = false;
                boolean lockLevel = false;

                // 成员选择器设置了锁定, 或者行类型为2
                if (isLockRange
                        || "2".equals(selected.get("type"))) {
                    lockScope = true;
                }

                // 显示了层级列, 范围不是170或180时锁定层级
                if (isShowLevel) {
                    // A row with a null scope keeps its level editable.
                    String scope = (String) selected.get("scope");
                    if (scope != null
                            && !"170".equals(scope)
                            && !"180".equals(scope)) {
                        lockLevel = true;
                    }
                }

                // Both columns are disabled in one call when both locks apply.
                if (lockScope && lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope", "level");
                } else if (lockScope) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "scope");
                } else if (lockLevel) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "level");
                }
            }
        }
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the scope, level and exclude columns are handled; other properties fall through to
        // the base class alone.
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "scope":
                // 数据范围
                this.propertyChanged_scope(e);
                break;
            case "level":
                // 层级
                this.propertyChanged_level(e);
                break;
            case "exclude":
                // 排除
                this.propertyChanged_exclude(e);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the cached map, updates the entry of each changed row, and writes the map back. The
     * lock keeps this read-modify-write from interleaving with the other handlers on this
     * instance.
     */
    protected void propertyChanged_scope(final PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }
        synchronized (this) {
            // 缓存的已选成员
            Map<String, SelectedMember> selectedMembers = this.getSelectedIdsFromCache(getPageCache());
            for (ChangeData changeData : changeDatas) {

                DynamicObject member = changeData.getDataEntity();
                // Rows whose member id has no cache entry are skipped, and an empty new scope
                // leaves the entry unchanged.
                SelectedMember memberData = selectedMembers.get(member.getString("memberid"));
                if (Objects.nonNull(memberData)) {
                    String scopeIndex = (String) changeData.getNewValue();
                    // 范围不是170或180时层级为空
                    if (StringUtils.isNotEmpty(scopeIndex)) {
                        // The scope string is parsed as an int, so the combo values must be
                        // numeric.
                        memberData.setScope(Integer.parseInt(scopeIndex));
                        Integer _rangeLevel = null;
                        // Only scopes 170 and 180 take a level. They enable the level cell and
                        // reset it to 1, while any other scope disables the cell.
                        if ("170".equals(scopeIndex)
                                || "180".equals(scopeIndex)) {
                            this.getView().setEnable(Boolean.TRUE, changeData.getRowIndex(), "level");
                            _rangeLevel = 1;
                        } else {
                            this.getView().setEnable(Boolean.FALSE, changeData.getRowIndex(), "level");
                        }

                        // Grid and cache stay in step: level is 1 for 170 or 180, otherwise blank
                        // in the grid and 0 in the cache.
                        this.getModel().setValue("level", _rangeLevel, changeData.getRowIndex());
                        memberData.setLevel(_rangeLevel != null ? _rangeLevel : 0);
                    }
                }
            }

            // 更新缓存
            this.cacheSelectMemberNew(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * Stores the new level of each changed row in its cached entry. An empty value becomes 0; for
     * example "3" becomes level 3.
     */
    protected void propertyChanged_level(final PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }
        synchronized (this) {
            // 缓存的已选成员
            Map<String, SelectedMember> selectedMembers = this.getSelectedIdsFromCache(getPageCache());
            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();
                SelectedMember memberData = selectedMembers.get(member.getString("memberid"));
                if (Objects.nonNull(memberData)) {
                    String scopeIndex = (String) changeData.getNewValue();
                    memberData.setLevel(StringUtils.isNotEmpty(scopeIndex) ? Integer.parseInt(scopeIndex) : 0);
                }
            }

            // 更新缓存
            this.cacheSelectMemberNew(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * The exclude flag is copied into the cached entry as given, including null.
     */
    protected void propertyChanged_exclude(final PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        if (changeDatas == null || changeDatas.length == 0) {
            return;
        }
        synchronized (this) {
            // 缓存的已选成员
            Map<String, SelectedMember> selectedMembers = this.getSelectedIdsFromCache(getPageCache());
            for (ChangeData changeData : changeDatas) {
                DynamicObject member = changeData.getDataEntity();
                SelectedMember memberData = selectedMembers.get(member.getString("memberid"));
                if (Objects.nonNull(memberData)) {
                    Boolean exclude = (Boolean) changeData.getNewValue();
                    memberData.setExclude(exclude);
                }
            }

            // 更新缓存
            this.cacheSelectMemberNew(this.getPageCache(), selectedMembers);
        }
    }

    /**
     * An empty selection only shows a tip. Otherwise the tip for row 0 may be shown, and the
     * selected indexes are then passed to the model to move up.
     */
    @Override
    protected void click_moveUp(EventObject evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (Objects.nonNull(entryGrid)) {
            int[] rows = entryGrid.getSelectRows();
            if (Objects.isNull(rows) || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。",
                        "MemberRangeF7_3", "epm-epbs-formplugin"));
            }else {
                Arrays.stream(rows).forEach(rowIndex->{
                    if (rowIndex == 0){
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于第一行，无法继续上移",
                                "MemberRangeF7_4", "epm-epbs-formplugin"));
                        return;
                    }
                });
                this.getModel().moveEntryRowsUp("entryentity", rows);
            }
        }
    }

    @Override
    protected void click_moveDown(EventObject evt) {
        EntryGrid entryGrid = this.getControl("entryentity");
        if (Objects.nonNull(entryGrid)) {
            int[] rows = entryGrid.getSelectRows();
            if (Objects.isNull(rows) || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。",
                        "MemberRangeF7_3", "epm-epbs-formplugin"));
            }else {
                // The row count marks the last row, which gets the cannot-move-down tip.
                int count = this.getModel().getEntryRowCount("entryentity");
                Arrays.stream(rows).forEach(rowIndex->{
                    if (rowIndex == count - 1){
                        this.getView().showTipNotification(ResManager.loadKDString("数据已经处于最后一行，无法继续下移",
                                "MemberRangeF7_5", "epm-epbs-formplugin"));
                        return;
                    }
                });
                this.getModel().moveEntryRowsDown("entryentity", rows);
            }
        }
    }

    /**
     * 获取选择成员的Ids
     */
    protected Set<String> getIds(int[] rows) {
        // Collects the member ids of the given grid rows, skipping rows with no entity; duplicate
        // ids collapse in the set.
        Set<String> unCheckedIds = new HashSet<>(rows.length);
        for (int row : rows) {
            DynamicObject member = getModel().getEntryRowEntity("entryentity", row);
            if (Objects.isNull(member)) {
                continue;
            }
            unCheckedIds.add(member.getString("memberid"));
        }
        return unCheckedIds;
    }

    /**
     * 清除select中数据
     */
    protected void clearSelect(Set<String> unCheckedIds) {
        // Removes from the parameter's select ids every entry that starts with a removed member id
        // followed by "@". For example, removing "1001" drops "1001@x" but keeps "10010@x".
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();
        List<String> selectIds = f7Param.getSelectIds();
        if (selectIds != null) {
            Set<String> removes = new HashSet<>(selectIds.size());
            for (String selectId : selectIds) {
                for (String unCheckedId : unCheckedIds) {
                    if (selectId.startsWith(unCheckedId + "@")) {
                        removes.add(selectId);
                        break;
                    }
                }
            }

            // The parameter is written back to the page cache only when at least one id was
            // removed.
            if (removes.isEmpty() == false) {
                selectIds.removeAll(removes);
                this.cacheF7Parameter(this.getPageCache(), f7Param);
            }
        }
    }

    @Override
    protected void click_remove(EventObject evt) {
        // Removal order: read member ids while the rows still exist, clear their tree nodes
        // against the cached map, delete the rows, then drop the ids from the map and save it.
        EntryGrid entryGrid = this.getControl("entryentity");
        if (Objects.nonNull(entryGrid)) {
            int[] rows = entryGrid.getSelectRows();
            if (Objects.isNull(rows) || rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。",
                        "MemberRangeF7_3", "epm-epbs-formplugin"));
            }else {
                // This must run before deleteEntryRows, because the row indexes refer to the grid
                // as it is now.
                Set<String> unCheckedIds = this.getIds(rows);
                synchronized (this) {
                    // 更新选择器缓存
                    Map<String, SelectedMember> selectData = this.getSelectedIdsFromCache(getPageCache());
                    // The tree nodes are cleared while the removed ids are still in the map that
                    // is passed in.
                    F7CommonUtils.get().unClearTreeNode(this.getView(), new ArrayList<>(unCheckedIds), selectData);

                    // 删除界面成员
                    this.getModel().deleteEntryRows("entryentity", rows);
                    unCheckedIds.forEach(selectData::remove);
                    this.cacheSelectMemberNew(this.getPageCache(), selectData);
                }

                // 清除选择缓存中的这些成员
                this.clearSelect(unCheckedIds);
            }

        }
    }

    @Override
    protected void click_clearSelected(EventObject evt) {
        // 参数
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // 清理参数
        f7Param.setSelectIds(new ArrayList<>());
        // 缓存参数
        this.cacheF7Parameter(this.getPageCache(), f7Param);

        // 清空界面成员和选择的树节点
        F7CommonUtils utils = F7CommonUtils.get();
        // The emptied select-id list is cached first; the utility then clears the grid rows and
        // the checked tree nodes.
        utils.clearMemberRange(this.getView(), this.getModel(), this.getPageCache());
    }

    @Override
    protected void click_submit(EventObject evt) {
        // 参数
        AbstractMemberF7Parameter f7Param = this.getF7Parameter();

        // 获取选择结果
        Map<String, SelectedMember> selectData = this.getSelectedData();

        // 返回
        f7Param.setViewId((Long) this.getModel().getValue("view_id"));
        // The view id comes from the model's "view_id" field as a Long and travels with the
        // parameter, the selection and the extra data parameters.
        this.returnSelectedDataNew(this.getView(), f7Param, selectData, getDataParams());
    }

    /**
     * Builds the result by walking the grid rows, so it keeps grid order and holds only members
     * found in both the grid and the cache. For example, cache {A, B, C} and grid rows C, A give
     * {C, A}.
     */
    protected Map<String, SelectedMember> getSelectedData() {
        Map<String, SelectedMember> cacheSelected = this.getSelectedIdsFromCache(getPageCache());
        Map<String, SelectedMember> selectDatas = Maps.newLinkedHashMapWithExpectedSize(cacheSelected.size());
        DynamicObjectCollection selectedObj = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject selected : selectedObj) {

            String memberId = selected.getString("memberid");
            SelectedMember selectData = cacheSelected.get(memberId);
            if (selectData != null) {
                selectDatas.put(memberId, selectData);
            }
        }
        return selectDatas;
    }

    /**
     * Each of the three optional values is added only when the model has that property and its
     * value has the expected type, so the map may be empty.
     */
    protected Map<String, Object> getDataParams() {
        Map<String, Object> dataParams = Maps.newHashMap();

        // 浮动
        IDataEntityProperty property = this.getModel().getProperty("chkfloat");
        if (Objects.nonNull(property)) {
            Object isFloat = this.getModel().getValue("chkfloat");
            if (isFloat instanceof Boolean) {
                dataParams.put("chkfloat", isFloat);
            }
        }

        // 新增
        property = this.getModel().getProperty("chkaddnew");
        if (Objects.nonNull(property)) {
            Object isAddNew = this.getModel().getValue("chkaddnew");
            if (isAddNew instanceof Boolean) {
                dataParams.put("chkaddnew", isAddNew);
            }
        }

        // 父级
        property = this.getModel().getProperty("parent");
        if (Objects.nonNull(property)) {
            Object parent = this.getModel().getValue("parent");
            if (parent instanceof DynamicObject) {
                dataParams.put("parent", parent);
            }
        }

        return dataParams;
    }

    @Override
    protected void click_cancel(EventObject evt) {
        // Null goes back to the parent before the dialog closes, and the parent reads that as a
        // cancel.
        this.getView().returnDataToParent(null);
        this.getView().close();
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Pressing enter searches downward from the last found or clicked row; empty text is
        // ignored.
        super.search(evt);
        String searchTxt = evt.getText();
        if (StringUtils.isNotEmpty(searchTxt)) {
            this.searchList(searchTxt, true);
        }
    }

    protected void searchList(@NotNull String searchTxt, boolean isDown) {
        DynamicObjectCollection selMembers = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectRows = new ArrayList<>();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;
            // CACHE_LIST_ROW_INDEX holds the row of the last match or click; a missing or
            // unparseable value leaves -1, which means start from the end the search moves from.
            String _selRowIndex = this.getPageCache().get("CACHE_LIST_ROW_INDEX");
            if (StringUtils.isNotEmpty(_selRowIndex)) {
                try {
                    selRowIndex = Integer.parseInt(_selRowIndex);
                } catch (Exception ignore) {
                }
            }
            if (isDown) {
                // Searching down starts one row past the cached row and does not wrap. For
                // example, with cached row 2 and five rows, rows 3 and 4 are checked.
                int rowIndex = (selRowIndex != -1) ? selRowIndex + 1 : 0;
                for (int i = rowIndex, in = selMembers.size(); i < in; i++) {
                    DynamicObject selMember = selMembers.get(i);
                    if (Objects.nonNull(selMember)) {
                        if (this.equalsSearchText(selMember, searchTxt)) {
                            this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                            selectRows.add(i);
                            break;
                        }
                    }
                }
            } else {
                // Searching up starts one row above the cached row, capped by the row count.
                // Cached 2 checks rows 1 and 0; cached 7 with five rows starts at 4; no cached row
                // starts at the last row.
                int rowIndex = (selRowIndex != -1) ? Math.min(selRowIndex, selMembers.size()) - 1 : selMembers.size() - 1;
                for (int i = rowIndex; i >= 0; i--) {
                    DynamicObject selMember = selMembers.get(i);
                    if (Objects.nonNull(selMember)) {
                        if (this.equalsSearchText(selMember, searchTxt)) {
                            this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                            selectRows.add(i);
                            break;
                        }
                    }
                }
            }
        }

        // With no match the cached row is left as it was and a short tip is shown.
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到匹配项", "MemberRangeF7_6", "epm-epbs-formplugin"),
                    1000);
        } else {
            EntryGrid entry = this.getControl("entryentity");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                // The single matched row becomes the grid selection.
                entry.selectRows(rows, 0);
            }
        }
    }

    /**
     * 是否和搜索文本匹配
     */
    private boolean equalsSearchText(@NotNull DynamicObject member, @NotNull String searchTxt) {
        // The name is matched case-sensitively and the number case-insensitively. For example,
        // search text "Ab" matches name "xAbc" and number "AB01", but not name "xab".
        String name = member.getString("name");
        String number = member.getString("number");
        String _searchTxt = searchTxt.toLowerCase();
        return (StringUtils.isNotEmpty(name) && name.contains(searchTxt))
                        || (StringUtils.isNotEmpty(number) && number.toLowerCase().contains(_searchTxt));
    }

    @Override
    protected void click_searchUp(EventObject evt) {
        // The search box's current key steps backward from the cached row.
        Search search = this.getControl("searchlist");
        if (search != null) {
            if (StringUtils.isNotEmpty(search.getSearchKey())) {
                this.searchList(search.getSearchKey(), false);
            }
        }
    }

    @Override
    protected void click_searchDown(EventObject evt) {
        // The search box's current key steps forward from the cached row.
        Search search = this.getControl("searchlist");
        if (search != null) {
            if (StringUtils.isNotEmpty(search.getSearchKey())) {
                this.searchList(search.getSearchKey(), true);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A clicked row becomes the starting point for the next search step.
        this.getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(evt.getRow()));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        super.hyperLinkClick(event);
    }

}
