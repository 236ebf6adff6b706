/*
 * Runs a member picker form that shows either a plain member list ("billlistap") or a view-member
 * list ("viewmembers"), depending on whether the cached selection parameter is in view mode. The
 * parameter object is loaded from the page cache and kept in a field, and it is reloaded whenever
 * the version stored in the page cache changes. Clicking a tree node, toggling the
 * include-children box or searching refreshes the visible list, and setFilter rebuilds that list's
 * query from the parameter's list filter, the selected node, the search text, column filters and
 * permission ids. setFilter also forces the hidden list to return no rows. Submit returns the
 * cached selected ids with the view id, and cancel returns null.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListUserConfig;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.member.f7.base.AbstractListF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description 成员列表页面
 */
public class MemberListF7 extends AbstractListF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache {

    /**
     * Parameter held per plugin instance; it stays null until initialize or getF7Parameter fills
     * it, and getF7Parameter drops it when its version goes stale.
     */
    private AbstractMemberF7Parameter f7Parameter = null;

    /**
     * Reuses the held parameter unless the page cache stores a version that differs from the
     * parameter's getVersion (cached "5" against 4 forces a reload). A reload reads the parameter
     * from the page cache, runs check and then loadData, and throws KDBizException with a
     * localized message when the cache has none.
     */
    public AbstractMemberF7Parameter getF7Parameter() {
        if (f7Parameter != null) {
            String version = getF7ParamVersion(getPageCache());
            // Long.valueOf turns the cached version text into a number, so a version string that
            // is not numeric raises NumberFormatException here.
            if (version != null && (Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0)) {
                f7Parameter = null;
            }
        }
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试","MemberListF7_1","epm-epbs-formplugin",new Object[0]));
            }
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    @Override
    public void initialize() {
        super.initialize();
        // The parameter comes from loadF7Parameter rather than getF7Parameter, so check and
        // loadData are not run here, and a null result just skips the list and caption setup
        // below.
        f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
        BillList _baseList = this.getControl("billlistap");
        if (_baseList!=null && f7Parameter != null) {
            _baseList.setEntityId(f7Parameter.baseEntityNumber());
            _baseList.setOrderBy(f7Parameter.getOrderBy());
        }
        BillList _viewList = this.getControl("viewmembers");
        if (_viewList!=null && f7Parameter != null) {
            // In view mode the view list becomes a lookup list bound to the view-member form, with
            // its list id set to its own control key.
            if (f7Parameter.isView()) {
                _viewList.getContext().setBillFormId(f7Parameter.getViewMemberFormId());
                _viewList.getContext().setLookup(true);
                _viewList.getContext().setBillListId(_viewList.getKey());
                // The isolation-org flag is copied only when the form was opened with a
                // ListShowParameter.
                if (this.getView().getFormShowParameter() instanceof ListShowParameter){
                    _viewList.getContext().setIsolationOrg(((ListShowParameter) this.getView().getFormShowParameter()).isIsolationOrg());
                }
            }
            _viewList.setOrderBy(f7Parameter.getOrderBy());
            if (f7Parameter.isView()) {
                _viewList.putSelectedRows(f7Parameter.selectedListRows());
            }
            // Page size comes from the saved list config of the view-member form, falling back to
            // 1000 rows when there is none.
            ListUserConfig listUserConfig = ListUserConfig.retrieve(f7Parameter.getViewMemberFormId());
            if (listUserConfig != null) {
                _viewList.setPageRow(listUserConfig.getPageRows());
            } else {
                _viewList.setPageRow(1000);
            }
        }
        Label caption = this.getControl("caption");
        if (caption != null && f7Parameter != null) {
            // The dimension name fills the %1 slot of the localized caption.
            caption.setText(ResManager.loadResFormat(ResManager.loadKDString("%1维度成员","MemberListF7_2","epm-epbs-formplugin",new Object[0]),"MemberListF7_3","epm-eb-formplugin",f7Parameter.getDimensionName()));
        }
    }

    @Override
    protected void initData() {
        // Copies the parameter's include-children flag into the cbchildren field and pushes
        // multi-select, entity and ordering onto the lists.
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        this.getModel().setValue("cbchildren", _f7Param.isIncludeChildren());
        BillList list = this.getControl("billlistap");
        if (list != null) {
            list.setMulti(_f7Param.isMultiSelect());
            list.setEntityId(_f7Param.baseEntityNumber());
            // The parameter's list filter is set only when the list has no QFilters yet, so a
            // filter that is already present is kept.
            if (list.getQueryFilterParameter().getQFilters().isEmpty())
                list.setFilter(_f7Param.listFilter().toFilter());
            list.setOrderBy(_f7Param.getOrderBy());
        }
        // The view list is configured only in view mode, while billlistap is configured in both
        // modes.
        if (_f7Param.isView()) {
            BillList viewList = this.getControl("viewmembers");
            if (viewList != null) {
                viewList.setMulti(_f7Param.isMultiSelect());
                if (viewList.getQueryFilterParameter().getQFilters().isEmpty())
                    viewList.setFilter(_f7Param.listFilter().toFilter());
                viewList.setOrderBy(_f7Param.getOrderBy());
            }
        }
    }


    @Override
    protected void initUI(EventObject e) {
    }

    /**
     * 页面界面展示
     */
    @Override
    protected void showUI() {
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        this.getView().setFormTitle(new LocaleString(ResManager.loadResFormat(ResManager.loadKDString("%1维度成员列表","MemberListF7_3","epm-epbs-formplugin",new Object[0]),"MemberListF7_0","epm-eb-formplugin",_f7Param.getDimensionName())));
        // cbchildren is shown and enabled together, both by isShowChildren.
        this.getView().setVisible(_f7Param.isShowChildren(), "cbchildren");
        this.getView().setEnable(_f7Param.isShowChildren(), "cbchildren");
        // Exactly one of the two lists is left visible, chosen by view mode.
        if (_f7Param.isView()) {
            showViewMember();
        } else {
            showMembers();
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        // Only the view list gets this column; beforePackageData copies memberid into id when rows
        // carry that property.
        if (_f7Param.isView()) {
            // 隐藏的memberid列
            IListColumn column =  this.createListColumn("memberid","memberid");
            column.setVisible(0);
            args.addListColumn(column);
        }
    }

    /**
     * Same as the three-argument overload with a default width of 120px.
     */
    protected DynamicTextListColumn createDynamicColumn(String fieldKey,String caption){
        return createDynamicColumn(fieldKey,caption,"120px");
    }

    /**
     * The field key doubles as the dynamic column's format expression.
     */
    protected DynamicTextListColumn createDynamicColumn(@NotNull String fieldKey,@NotNull String caption,@NotNull String width){
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setFormatExpression(fieldKey);
        setCommonColumn(column,fieldKey,caption,width);
        return column;
    }

    protected ListColumn createListColumn(@NotNull String fieldKey,@NotNull String caption){
        ListColumn column = new ListColumn();
        setCommonColumn(column,fieldKey,caption,"120px");
        return column;
    }

    /**
     * Key, field name and list field key all take fieldKey, and column ordering and filtering are
     * switched off.
     */
    protected void setCommonColumn(@NotNull AbstractListColumn column,@NotNull String fieldKey,@NotNull String caption,@NotNull String width){
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnOrderAndFilter(false);
        column.setCaption(new LocaleString(caption));
        column.setWidth(new LocaleString(width));
        column.setTextAlign("center");
        column.setVisible(11);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        // Applies only to list models whose entity is the parameter's view-member form.
        if (evt.getSource() instanceof ListModel) {
            ListModel listModel = (ListModel) evt.getSource();
            if (getF7Parameter().getViewMemberFormId().equals(listModel.getEntityId())) {
                DynamicObjectCollection data = evt.getPageData();
                if (!data.isEmpty()) {
                    // 是否包含真实id
                    DynamicObject tmpObj = data.get(0);
                    // Only the first row is checked for a memberid property; if it has one, every
                    // row's id is replaced by its memberid (a row with id 900 and memberid 42 ends
                    // up with id 42), so the view list yields member ids.
                    if (tmpObj != null && tmpObj.getDataEntityType().getProperties().containsKey("memberid")) {
                        for (DynamicObject _member : data) {
                            _member.set("id", _member.get("memberid"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds nothing to the base packaging.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
    }

    @Override
    protected void propertyChanged_children(PropertyChangedArgs evt) {
        // After the base handler, the active list is refreshed so the new include-children state
        // reaches getCusBuilder through setFilter.
        super.propertyChanged_children(evt);
        getCacheNodeId(getPageCache());
        AbstractMemberF7Parameter _F7Param = getF7Parameter();
        if (_F7Param.isView()) {
            refreshViewList();
        } else {
            refreshList();
        }
    }

    @Override
    protected void click_submit(EventObject evt) {
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        // 视图ID更新
        f7Param.setViewId((Long) getModel().getValue("view_id"));
        // Passes the parameter, the ids held in the selected-id cache and the extra map from
        // getDataParams.
        returnSelectedDataNew(getView(),f7Param,getSelectedIdsFromCache(getPageCache()),getDataParams());
    }

    /**
     * Returns a new empty HashMap; an override can pass extra entries along with the submitted
     * selection.
     */
    protected Map<String,Object> getDataParams(){
        return Maps.newHashMap();
    }

    @Override
    protected void click_cancel(EventObject evt) {
        // Returns null to the parent before closing, marking the pick as cancelled.
        getView().returnDataToParent(null);
        getView().close();
    }

    /**
     * 树节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        String nodeId = (String) evt.getNodeId();
        // The node id is cached before refreshing, because getCusBuilder reads it from the page
        // cache while the list filter is rebuilt.
        cacheNodeId(getPageCache(),nodeId);
        showMembers();
        AbstractMemberF7Parameter f7Param = getF7Parameter();
        if (f7Param.isView()) {
            showViewMember();
            refreshViewList();
        } else {
            showMembers();
            refreshList();
        }
    }

    /**
     * Shows the plain member list and hides the view list.
     */
    protected void showMembers() {
        getView().setVisible(true,"billlistap");
        getView().setVisible(false,"viewmembers");
    }

    /**
     * Shows the view list and hides the plain member list.
     */
    protected void showViewMember(){
        getView().setVisible(true,"viewmembers");
        getView().setVisible(false,"billlistap");
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        log.info("begin-setFilter.");
        AbstractMemberF7Parameter _f7Param = getF7Parameter();
        BillList billList = null;
        if (evt.getSource() instanceof BillList){
            billList = (BillList) evt.getSource();
            // 非视图类型时，视图列表返回空数据
            if (!_f7Param.isView() && "viewmembers".equals(billList.getKey())) {
                evt.getQFilters().clear();
                // 空数据
                evt.getQFilters().add(new QFilter("1", "=", 0));
                return;
            }
        }
        if (_f7Param.isView()) {
            // 视图类型时，成员列表返回空数据
            if (billList != null && "billlistap".equals(billList.getKey())) {
                evt.getQFilters().clear();
                // 空数据
                evt.getQFilters().add(new QFilter("id", "=", 0L));
                return;
            }
        } else {
            if (billList != null && "viewmembers".equals(billList.getKey())) {
                evt.getQFilters().clear();
                // 空数据
                evt.getQFilters().add(new QFilter("id", "=", 0L));
                return;
            }
        }
        // Node and search conditions are built first, then the base filters are replaced by the
        // parameter's list filter and the node and search conditions go into the custom filters.
        QFBuilder cusBuilder = getCusBuilder(_f7Param);
        evt.getQFilters().clear();
        evt.getQFilters().addAll(_f7Param.listFilter().toList());
        //预置过滤条件
        evt.getCustomQFilters().addAll(cusBuilder.toList());
        if (billList != null){
            // 获取列表条件
            AbstractGrid.GridState state = billList.getEntryState();
            if (state.getColumnQFilter() != null) {
                evt.getCustomQFilters().addAll(
                        (Collection<? extends QFilter>) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()));
            }
        }
        // 增加数据权限过滤
        if (_f7Param.isVerifyPermission()) {
            Set<Long> permissionIds = _f7Param.getPermissionIds();
            if (permissionIds != null) {
                QFilter filter;
                if (permissionIds.isEmpty()) {
                    filter = new QFilter(_f7Param.pkField(), "=", 0L);
                } else {
                    filter = _f7Param.getPermissionIdFilter() == null
                            ? new QFilter(_f7Param.pkField(), "in", permissionIds)
                            : _f7Param.getPermissionIdFilter();
                }
                evt.setDataPermQFilters(Collections.singletonList(filter));
            }
        }

        log.info("end-setFilter.");
    }

    // 根据选中节点和搜索条件构造自定义过滤
    protected QFBuilder getCusBuilder(AbstractMemberF7Parameter _f7Param) {
        // An empty cached node id falls back to the parameter's root member id.
        String selectNodeId = getCacheNodeId(getPageCache());
        Long _selectNodeId;
        if (StringUtils.isEmpty(selectNodeId)) {
            _selectNodeId = _f7Param.getRootMemberId();
        } else {
            _selectNodeId = IDUtils.toLong(selectNodeId);
        }
        // 需要过滤子节点
        QFBuilder cusBuilder = new QFBuilder();
        DynamicObject currMember;
        // 如果是视图模式
        if (_f7Param.isView()) {
            // 如果是视图
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", _f7Param.getModelId());
            builder.add("dimension", "=", _f7Param.getDimensionId());
            builder.add("memberid", "=", _selectNodeId);
            currMember = BusinessDataServiceHelper.loadSingleFromCache(_f7Param.getEntityNumber(), "id,longnumber", builder.toArray());
            if (currMember!=null)
                _selectNodeId = currMember.getLong("id");
        } else {
            // Outside view mode the node id is looked up directly as a member of the parameter's
            // entity.
            currMember = BusinessDataServiceHelper.loadSingleFromCache(_selectNodeId, _f7Param.getEntityNumber(), "id,longnumber");
        }
        // 成员根据长编码左匹配
        if (isIncludeChildren()) {
            QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
            if (currMember!=null)
                includeFilter.or("longnumber", "like", currMember.getString("longnumber") + "!%");
            cusBuilder.add(includeFilter);
        } else {
            // Without children, only the node itself and rows whose parent is the node match.
            QFilter includeFilter = new QFilter("id", "=", _selectNodeId);
            includeFilter.or("parent", "=", _selectNodeId);
            cusBuilder.add(includeFilter);
        }
        // Search text adds its own filter beside the node condition.
        QFilter searchFilter = getSearchFilter();
        if (searchFilter != null) {
            cusBuilder.add(searchFilter);
        }
        return cusBuilder;
    }

    /**
     * Returns null when the searchlist control is absent, its text is empty, or F7CommonUtils
     * builds no filter for the text.
     */
    protected QFilter getSearchFilter(){
        Search search = this.getControl("searchlist");
        if (search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                QFilter searchFilter = F7CommonUtils.getSearchFilter(_searchText);
                if (searchFilter != null) {
                    return searchFilter;
                }
            }
        }
        return null;
    }

    /**
     * 行选择事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    /**
     * 双击列表
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // The double-click event is marked cancelled after the base handler runs.
        evt.setCancel(true);
    }

    /**
     * 关键字搜索
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Search only refreshes the active list, and setFilter then reads the current search text
        // through getSearchFilter.
        super.search(evt);
        AbstractMemberF7Parameter _F7Param = getF7Parameter();
        if (_F7Param.isView()) {
            refreshViewList();
        } else {
            refreshList();
        }
    }


}
