/*
 * Drives a data-permission grant page that lives inside a parent view, with first-level tabs on
 * "tabap", per-group second-level tabs on "tabap1", and one grid, "entryentity", holding
 * permission checkboxes and up to getMaxDim() dimension column sets. All tab data sits in the
 * parent view's page cache through TabManagerHelper, keyed by the left-tree node id
 * "leftTreeBizModelId". Before any switch of tab or tree node, the grid is validated and written
 * back with requestEntryEntityData. The target tab's data is then loaded with fillEntryEntity,
 * which also rebuilds the column headers. Edits set "DATA_CHANGED" in the parent cache unless
 * isLoading is set, and subclasses extend the page through formatFillDatas, customColumn and
 * clearSingleSelectControl.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.permission.util.TabManagerHelper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数据权限授权公共基础类
 */
@SuppressWarnings("unchecked")
public abstract class DataRoleRightAuthPlugin extends AbstractFormPlugin implements TabSelectListener,
        InetConsumerService<Map<String, Object>, DynamicObjectCollection>, TreeNodeClickListener {

    /**
     * Writes the cache dumps that printPageLog and destory produce.
     */
    private static final Log log = LogFactory.getLog(DataRoleRightAuthPlugin.class);

    public static final String TAB_NAME_KEY_INFO = "tabNameKeyInfo";
    public static final String TAB_NUMBER_KEY_INFO = "tabNumberKeyInfo";
    public static final String REQUEST_ENTRYENTITY_DATA = "requestEntryEntityData";
    public static final String FILL_ENTRYENTITY_DATA = "fillEntryEntityData";
    public static final String RESET_ENTRY_ENTITY = "resetEntryEntity";
    /**
     * Control keys matched in click and used as callback ids for the add-tab dialog and the delete
     * confirmation.
     */
    public static final String BTN_ADDNEWTAB = "btn_addnewtab";
    public static final String BTN_DELETETAB = "btn_deletetab";
    /**
     * Toolbar item keys on "advcontoolbarap"; only add and delete rows are acted on in itemClick.
     */
    public static final String ADDNEWENTRY = "addnewentry";
    public static final String DELETEENTRY = "deleteentry";
    public static final String IMPORTENTRY = "importentry";
    public static final String EXPORTENTRY = "exportentry";
    public static final String UNIONPERMISSION = "unionpermission";
    public static final String UPDATE_ENTRY_COLUMN_HEADER = "updateEntryColumnHeader";
    /**
     * Panel that is hidden when the left tree keeps only its root, and shown again whenever
     * second-level tabs are shown.
     */
    public static final String FLEXPANELAP = "flexpanelap";

    // 加载中状态，不标记数据变化
    private boolean isLoading = false;


    /**
     * Registers selection on both tab levels, the two tab buttons, the toolbar and one click
     * listener per dimension code column. For example, a maxDim of 3 registers number_dim0,
     * number_dim1 and number_dim2.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        registerTabSelect("tabap", "tabap1");
        this.addClickListeners(BTN_ADDNEWTAB, BTN_DELETETAB);
        this.addItemClickListeners("advcontoolbarap");

        // 注册维度编码值CLICK事件
        for (int i = 0; i < getMaxDim(); i++) {
            this.addClickListeners("number_dim" + i);
        }
    }

    /**
     * Reads the per-app maximum number of dimension column sets. NumberUtils.toInt turns a missing
     * or non-numeric property into 0, which leaves no dimension columns registered and makes any
     * tab with dimensions fail the limit check in updateEntryEntityColumnName.
     */
    protected int getMaxDim() {
        return NumberUtils.toInt(ConfigurationContext.INSTANCE.loadProp(getView().getFormShowParameter().getAppId(),
                AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_MAXDIM));
    }

    private void registerTabSelect(String... tabControlKeys) {
        for (String tabControlKey : tabControlKeys) {
            Tab tab = (Tab) this.getControl(tabControlKey);
            tab.addTabSelectListener(this);
        }
    }

    /**
     * The auth type follows from whichever first-level tab is active.
     */
    protected AuthTypeEnum getAuthType() {
        return DataRoleUtils.getAuthType(getCurrentTab("tabap"));
    }

    /**
     * Strips the 10-character "number_dim" prefix, so "number_dim12" gives 12. Any other key of
     * that prefix length is read the same way, and a non-numeric tail throws
     * NumberFormatException.
     */
    protected static int getIndex(String key) {
        return Integer.parseInt(key.substring("number_dim".length()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control source = (Control) evt.getSource();
            switch (source.getKey()) {
                case BTN_ADDNEWTAB: { // 新增标签页
                    // The dialog receives the serialized auth sets for the active auth type and
                    // model, and the chosen group id comes back in closedCallBack under the
                    // BTN_ADDNEWTAB action id.
                    long modelId = getModelId();
                    AuthTypeEnum authTypeEnum = getAuthType();
                    List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(authTypeEnum, modelId,
                            2, null);
                    FormShowParameter formShowParameter = new FormShowParameter();
                    formShowParameter.setFormId("epbs_dataperm_addtab");
                    formShowParameter.setCustomParam("authBizBeans", ObjectSerialUtil.toByteSerialized(authBizBeans));
                    formShowParameter.setCustomParam("leftTreeBizModelId", getSelectLeftBizModelId());
                    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, BTN_ADDNEWTAB));
                    this.getView().showForm(formShowParameter);
                    break;
                }
                case BTN_DELETETAB: // 删除标签页
                    // Only the confirmation is shown here; the tab is removed in confirmCallBack
                    // once the user answers OK.
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除分配记录页签？", "DataRoleRightAuthPlugin_1", "epm-epbs-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_DELETETAB, this));
                    break;
                default:
                break;
            }
        }
        // Runs after every click, dimension code clicks included.
        printPageLog();
    }

    /**
     * Keeps the permission checkboxes of a row mutually consistent and marks the page dirty for
     * dimension edits. Only a checkbox turned on clears others, through changeStatus.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH).equals(name)
                || DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH).equals(name)
                || DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // Turning on write, read or not_perm clears every other value except GIVE. For
            // example, checking read clears write and not_perm, as well as EXCEPT and MANAGE.
            changeStatus(e, Arrays.stream(DataPermValEnum.values())
                    .filter(value -> value != DataPermValEnum.GIVE
                            && !value.name().toLowerCase(Locale.ENGLISH).equals(name))
                    .collect(Collectors.toList()));
        } else if (DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // Turning on GIVE only clears EXCEPT.
            changeStatus(e, Collections.singleton(DataPermValEnum.EXCEPT));
        } else if (DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH).equals(name)) {
            // Turning on EXCEPT clears every other value, GIVE included.
            changeStatus(e, Arrays.stream(DataPermValEnum.values()).filter(value -> value != DataPermValEnum.EXCEPT).collect(Collectors.toList()));
        } else if (name.startsWith("number_dim")
                && (Objects.isNull(e.getChangeSet()[0].getNewValue()) || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString()))) {
            // Uses the grid's current row rather than the change set's row, then writes the blank
            // bean from clearSingleSelectControl into that dimension's columns.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            fillEntryRowValue(clearSingleSelectControl(), getIndex(name), rowIndex);
            if (!isLoading) {
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
            }
        } else if (!isLoading && name.startsWith("range_dim")) {
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    /**
     * Hook that supplies the empty member written when a dimension code is cleared; subclasses may
     * return a prefilled bean.
     */
    protected PermMemberBean clearSingleSelectControl() {
        return new PermMemberBean();
    }

    /**
     * A null new value counts as false, and turning a box off changes nothing. The cleared boxes
     * fire propertyChanged with false and stop there, so the cascade cannot loop.
     */
    private void changeStatus(PropertyChangedArgs e, Collection<DataPermValEnum> cols) {
        boolean newValue = e.getChangeSet()[0].getNewValue() == null ? false : (boolean) e.getChangeSet()[0].getNewValue();
        if (newValue) {
            if (!isLoading) {
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            cols.forEach(col -> this.getModel().setValue(col.name().toLowerCase(Locale.ENGLISH), !newValue, rowIndex));
        }
    }

    /**
     * Adding or deleting rows only sets the dirty flag; import, export and union clicks take no
     * action here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case ADDNEWENTRY:
            case DELETEENTRY:
                this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
                break;
            case IMPORTENTRY:
            case EXPORTENTRY:
            case UNIONPERMISSION:
            default:
                break;
        }
    }

    /**
     * Tells whether the selected second-level group on the current first-level tab already carries
     * a permission. This decides whether the not_perm column is shown and which box a new row
     * starts with.
     */
    private boolean groupHasPerm() {
        return groupHasPerm(getTabManagerHelper().getTabManager(getCache(), getCurrentTab("tabap")));
    }

    /**
     * Returns the key of the active tab in the given tab control.
     */
    protected final String getCurrentTab(String tabap) {
        Tab tab = (Tab) this.getControl(tabap);
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

    /**
     * Copies every open or message parameter into this form's own cache as text, so a null value
     * is stored as "null". Only the node id also goes to the parent cache, where it selects the
     * TabManagerHelper instance that all later reads use.
     */
    protected void changeCacheTree(Map<String, Object> params) {
        params.forEach((key, val) -> {
            getPageCache().put(key, String.valueOf(val));
        });
        getCache().put("leftTreeBizModelId", String.valueOf(params.get("leftTreeBizModelId")));
    }

    /**
     * 接收左树节点删除、节点点击与保存消息，刷新页签
     *
     * @param context  The request context
     */
    @Override
    public EpbsOperationResult<DynamicObjectCollection> receiveMessage(IContext<Map<String, Object>> context) {
        // The handler always returns success with an empty message. A KDBizException from row
        // validation is not caught here and leaves the method.
        String opKey = context.getOpKey();
        switch (opKey) {
            // 删除页签
            case "deleteNode":
                // The unboxing cast requires "isOnlyRoot" to be present and boolean in the message
                // data.
                boolean isOnlyRoot = (boolean) context.getData().get("isOnlyRoot");
                String nodeId = (String) context.getData().get("deleteLeftTreeBizModelId");
                if (isOnlyRoot) {
                    getView().setVisible(false, FLEXPANELAP);
                }
                showSecondLevelTab(false);
                // There is no break after this case, so once the deleted node's cache is dropped,
                // the treeNodeClick steps run on the same message data.
                TabManagerHelper.remove(getCache(), nodeId);
            case "treeNodeClick": {
                Map<String, Object> param = context.getData();
                // Nothing happens when the clicked node is already the cached one.
                if (!String.valueOf(param.get("leftTreeBizModelId"))
                        .equals(getCache().get("leftTreeBizModelId"))) {
                    // The grid is cached before changeCacheTree switches the node id, so the rows
                    // are stored under the previous node's helper. Swapping these two steps would
                    // file them under the new node.
                    String currentTab = getCurrentTab("tabap");
                    // 缓存当前页面变更数据
                    getTabManagerHelper().cacheByTabGroupKey(getCache(), currentTab, requestEntryEntityData());
                    // 切换子表更新缓存
                    changeCacheTree(param);
                    // 子表缓存更新成功后渲染，懒加载方式
                    renderSecondLevelTab(currentTab);
                    getTabManagerHelper().selectTab(getCache(), currentTab,
                            data -> fillEntryEntity(data),
                            this::getTab);
                }
                break;
            }
            case "save": {
                // Stores the current grid under the current node, records the node id from the
                // message and persists the parent cache.
                Map<String, Object> param = context.getData();
                // 缓存当前页面变更数据
                String currentTab = getCurrentTab("tabap");
                getTabManagerHelper().cacheByTabGroupKey(getCache(), currentTab, requestEntryEntityData());
                // 切换子表更新缓存
                getCache().put("leftTreeBizModelId", String.valueOf(param.get("leftTreeBizModelId")));
                getCache().saveChanges();
                break;
            }
            default:
                break;
        }
        return new EpbsOperationResult<DynamicObjectCollection>(true, "");
    }

    /**
     * The parent view's page cache is the shared store for tab data, the node id, the active
     * first-level tab key and the dirty flag.
     */
    private IPageCache getCache() {
        return this.getView().getParentView().getPageCache();
    }

    /**
     * Loads a tab's rows into a freshly emptied grid in two passes. The first pass sets the
     * permission boxes and row ids and collects member lists. After the formatFillDatas hook, the
     * second pass writes the dimension columns.
     */
    protected void fillEntryEntity(TabManagerBean data) {
        isLoading = true;
        List<TabRowBean> tabRowBeans = data.getTabRowBeans();
        this.getModel().deleteEntryData("entryentity");
        // With no rows the method returns before updateEntryEntityColumnName, so headers and
        // column visibility stay as they were. Callers that need headers for an empty tab call it
        // separately.
        if (CollectionUtils.isEmpty(tabRowBeans)) {
            DataRoleUtils.LOG.warn(ResManager.loadKDString("没有添加数据", "DataRoleRightAuthPlugin_2", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        // Row indexes from batchCreateNewEntryRow match the zero-based list positions that
        // iteratorDataRow passes, because the grid was emptied just before.
        this.getModel().batchCreateNewEntryRow("entryentity", tabRowBeans.size());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<List<PermMemberBean>> list = new ArrayList<>(10);
        iteratorDataRow(tabRowBeans, (tabRowBean, rowIndex) -> {
            // Each permission value that hasPerm reports for the stored permission number is set
            // to true in its lower-case column.
            DataPermValEnum.hasPerm(tabRowBean.getPermVal()).forEach(v ->
                    this.getModel().setValue(v.name().toLowerCase(Locale.ENGLISH), true, rowIndex)
            );
            entryEntity.get(rowIndex).set("id", tabRowBean.getPkId());
            list.add(tabRowBean.getPermMemberBeanList());
        });
        // 格式所要填充的数据
        formatFillDatas(data, list);
        iteratorDataRow(tabRowBeans, (tabRowBean, rowIndex) -> {
            for (int j = 0; j < tabRowBean.getPermMemberBeanList().size(); j++) {
                fillEntryRowValue(tabRowBean.getPermMemberBeanList().get(j), j, rowIndex);
            }
        });
        updateEntryEntityColumnName(data);
    }

    /**
     * Writes one member into a row's dimension column set. Any id already held in that row's info
     * column is first copied onto the bean before the column is overwritten.
     */
    protected final void fillEntryRowValue(PermMemberBean bean, int dimIndex, int rowIndex) {
        this.getModel().setValue("name_dim" + dimIndex, bean.getName(), rowIndex);
        this.getModel().setValue("number_dim" + dimIndex, bean.getDimnumber(), rowIndex);
        this.getModel().setValue("range_dim" + dimIndex, bean.getScope(), rowIndex);
        this.getModel().setValue("view_dim" + dimIndex, bean.getViewName(), rowIndex);
        String info = (String) this.getModel().getValue("info_dim" + dimIndex, rowIndex);
        if (StringUtils.isNotEmpty(info)) {
            // The id is the text before the first full-width ampersand "＆", so an info value of
            // "123＆…" gives 123.
            bean.setPkId(IDUtils.toLong(info.split("＆")[0]));
        }
        this.getModel().setValue("info_dim" + dimIndex, bean.getInfoDim(), rowIndex);
        if (bean.getDisableFields() != null && bean.getDisableFields().length > 0) {
            // Fields the bean names as disabled are locked for this row only.
            this.getView().setEnable(false, rowIndex, bean.getDisableFields());
        }
        if (!isLoading) {
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    /**
     * 格式所要填充的数据
     *
     * @param bean    主表数据
     * @param beanList
     */
    protected void formatFillDatas(TabManagerBean bean, List<List<PermMemberBean>> beanList) {

    }

    /**
     * Passes each bean with its zero-based position.
     */
    private void iteratorDataRow(List<TabRowBean> tabRowBeans, BiConsumer<TabRowBean, Integer> consumer) {
        for (int i = 0; i < tabRowBeans.size(); i++) {
            consumer.accept(tabRowBeans.get(i), i);
        }
    }

    /**
     * Initial render. It copies the open parameters into the caches, records the first-level tab
     * in the parent cache for changeFirstLevelTab, builds the second-level tab control from cached
     * data and fills the grid for the selected tab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        changeCacheTree(this.getView().getFormShowParameter().getCustomParams());
        // 初始化第一级页签
        String firstLevelCurrentTab = this.getCurrentTab("tabap");
        // changeFirstLevelTab compares against this stored key to find which tab's grid must be
        // saved when the user switches.
        this.getCache().put("tabap", firstLevelCurrentTab);
        TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(),
                firstLevelCurrentTab);
        // 初始化第二级页签
        this.getView().updateControlMetadata("tabap1", tabManager.createTabAp("tabap1").createControl());
        // Every tab gets the close metadata after the tab control is rebuilt.
        tabManager.getTabs().forEach(tab -> getView().updateControlMetadata(tab.getTabKey(), TabManager.TAB_CLOSE));

        // 渲染第二级页签
        getTabManagerHelper().selectTab(getCache(), firstLevelCurrentTab, data -> {
                    // 展示二级页签与实体
                    showSecondLevelTab(true);
                    fillEntryEntity(data);
                }
                , this::getTab);
        // 查询账户管理数据，如果存在才显示页签
        List<AuthBizBean> authBizBeans = AuthSetUtils.queryAuthSets(AuthTypeEnum.ADMIN, getModelId(),
                2, null);
        // The admin first-level tab is shown only when the model has at least one admin auth set.
        this.getView().setVisible(!authBizBeans.isEmpty(), "tab_mange");
        this.getView().setVisible(true, FLEXPANELAP);
        // 判断二级页签是否有数据，有才展示
        TabManager<TabInfo<TabManagerBean>> tabManager1 = getTabManagerHelper().getTabManager(getCache(), getCurrentTab("tabap"));
        // Overrides the visibility set in the select callback, hiding the second level when the
        // current first-level tab has no groups.
        showSecondLevelTab(!tabManager1.getTabs().isEmpty());
        this.getView().setVisible(isSupportUnionPermission(), UNIONPERMISSION);
        this.getView().setVisible(isSupportUnionPermission(), "tab_permissionentity");
    }

    /**
     * Returns false when no tab is selected or the selected tab has no data, and otherwise the
     * group's hasPerm flag.
     */
    private static boolean groupHasPerm(TabManager<TabInfo<TabManagerBean>> tabManager) {
        boolean hasPerm = false;
        if (tabManager.getSelectedTabInfo() == null) { // 无页签
            return hasPerm;
        }
        TabManagerBean data = tabManager.getSelectedTabInfo().getData();
        if (data == null) {
            return hasPerm;
        }
        hasPerm = data.getAuthSetRowBean().isHasPerm();
        return hasPerm;
    }

    /**
     * Always false, so the union-permission button and its first-level tab are hidden when the
     * page is created.
     */
    private boolean isSupportUnionPermission() {
        return false;
    }

    private boolean defaultNoPerm() {
        return true;
    }

    /**
     * Read from this form's cache, into which changeCacheTree copied the open parameters.
     */
    protected long getModelId() {
        return IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
    }

    /**
     * A missing or non-numeric node id gives 0.
     */
    protected long getSelectLeftBizModelId() {
        return NumberUtils.toLong(getCache().get("leftTreeBizModelId"));
    }

    /**
     * Hiding also empties the grid, so no stale rows stay in a hidden grid.
     */
    private void showSecondLevelTab(boolean isVisible) {
        this.getView().setVisible(isVisible, "tabap1", "entryentity");
        if (isVisible) {
            this.getView().setVisible(true,FLEXPANELAP);
        } else {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Sets isLoading before any grid work, so loads caused by the switch do not set the dirty
     * flag.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        isLoading = true;
        String tabKey = tabSelectEvent.getTabKey();
        if (isFirstLevelTab(tabKey)) {
            // 切换一级页签
            this.getView().setVisible(tabKey.equals("tab_permissionentity"), UNIONPERMISSION);
            changeFirstLevelTab(tabKey);
        } else {
            // 切换二级页签
            if (changeSecondLevelTab(tabKey)) {
                // 更新授权维度模板
                loadEntryEntity(tabKey);
            }
        }
        printPageLog();
    }

    /**
     * First-level tab keys carry the "tab_" prefix; subclasses may override the rule.
     */
    protected boolean isFirstLevelTab(String tabKey) {
        return tabKey.startsWith("tab_");
    }

    /**
     * Requires a selected second-level tab and an index below its detail count. Otherwise the
     * lookup throws.
     */
    protected AuthSetDetailBean getDimNumberMap(int index) {
        TabInfo<TabManagerBean> selectedTabInfo = getCurrentTabManager().getSelectedTabInfo();
        TabManagerBean data = selectedTabInfo.getData();
        List<AuthSetDetailBean> details = data.getAuthSetRowBean().getDetails();
        return details.get(index);
    }

    /**
     * Sets the grid's visible columns and headers for a tab. Dimension i is shown only below the
     * tab's detail count, and the permission columns follow the auth type and the group's hasPerm
     * flag.
     */
    private void updateEntryEntityColumnName(TabManagerBean tabManagerBean) {
        if (StringUtils.isEmpty(tabManagerBean.getName())) { // 名称为空时不更新列名
            return;
        }
        // 更新实体列名
        List<AuthSetDetailBean> details = tabManagerBean.getAuthSetRowBean().getDetails();
        // 最大维度限制
        int dimCount = details.size();
        // Throws when the tab has more dimensions than configured, which also stops the fill that
        // called this method.
        if (dimCount > getMaxDim()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("授权设置的维度组合数量超过最大限制【%s】",
                            "DataRoleRightAuthPlugin_3", "epm-epbs-formplugin", new Object[0]), getMaxDim()));
        }

        AuthTypeTabEnum authTypeTabEnum = AuthTypeTabEnum.indexofBizAuthId(tabManagerBean.getBizId());

        List<String> hiddenColumn = new ArrayList<>();
        List<String> showColumn = new ArrayList<>();
        Map<String, ILocaleString> key2ColumnName = new HashMap<>();
        // Example with maxDim 4, two details and BIZ auth. Dimension 0 shows only code and name,
        // dimension 1 also shows view and range, and dimensions 2 and 3 hide all four columns.
        for (int i = 0; i < getMaxDim(); i++) {
            if (i + 1 > dimCount) {
                // 超出维度数量的列隐藏
                hiddenColumn.add("number_dim" + i);
                hiddenColumn.add("name_dim" + i);
                hiddenColumn.add("range_dim" + i);
                hiddenColumn.add("view_dim" + i);
            } else {
                AuthSetDetailBean detail = details.get(i);
                // By Java precedence this reads (i == 0 && BIZ) || ADMIN_BIZ, so the
                // admin-business tab hides view and range on every dimension, not just the first.
                if (i == 0 && tabManagerBean.getAuthType() == AuthTypeEnum.BIZ.getType()
                        || authTypeTabEnum == AuthTypeTabEnum.ADMIN_BIZ) { // 业务系统第一维度或管理员业务页签不展示视图、范围字段
                    hiddenColumn.add("view_dim" + i);
                    hiddenColumn.add("range_dim" + i);
                } else {
                    showColumn.add("view_dim" + i);
                    key2ColumnName.put("view_dim" + i, new LocaleString(
                            ResManager.loadKDString("%s视图", "DataRoleRightAuthPlugin_4", "epm-epbs-formplugin", new Object[]{detail.getName()})));
                    // Admin auth shows view but never range.
                    if (tabManagerBean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
                        hiddenColumn.add("range_dim" + i);
                    } else {
                        showColumn.add("range_dim" + i);
                        key2ColumnName.put("range_dim" + i, new LocaleString(
                                ResManager.loadKDString("%s范围",
                                        "DataRoleRightAuthPlugin_5", "epm-epbs-formplugin", new Object[]{detail.getName()})));
                    }

                }
                // Code and name columns are shown for every dimension within the count, headed
                // with the detail name plus "编码" or "名称".
                showColumn.add("number_dim" + i);
                showColumn.add("name_dim" + i);
                key2ColumnName.put("number_dim" + i, new LocaleString(
                        ResManager.loadKDString("%s编码", "DataRoleRightAuthPlugin_6", "epm-epbs-formplugin", new Object[]{detail.getName()})));
                key2ColumnName.put("name_dim" + i, new LocaleString(
                        ResManager.loadKDString("%s名称", "DataRoleRightAuthPlugin_7", "epm-epbs-formplugin", new Object[]{detail.getName()})));
            }
        }

        // For admin auth, MANAGE is the only permission column shown.
        if (tabManagerBean.getAuthType() == AuthTypeEnum.ADMIN.getType()) {
            // 账号管理仅显示是否管理
            for (DataPermValEnum value : DataPermValEnum.values()) {
                if (value == DataPermValEnum.MANAGE) {
                    showColumn.add(value.name().toLowerCase(Locale.ENGLISH));
                } else {
                    hiddenColumn.add(value.name().toLowerCase(Locale.ENGLISH));
                }
            }
        } else {
            // 只有业务系统授权支持排除权限
            // 无权限列根据当前分组是否有权限决定是否显示
            if (tabManagerBean.getAuthType() == AuthTypeEnum.BIZ.getType()) {
                showColumn.add(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH));
            } else {
                hiddenColumn.add(DataPermValEnum.EXCEPT.name().toLowerCase(Locale.ENGLISH));
            }
            hiddenColumn.add(DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH));
            hiddenColumn.add(DataPermValEnum.GIVE.name().toLowerCase(Locale.ENGLISH));
            // not_perm is offered only when the group already has a permission; read and write are
            // always shown for non-admin auth.
            if (groupHasPerm()) {
                // 有则显示无
                showColumn.add(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH));
            } else {
                hiddenColumn.add(DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.READ.name().toLowerCase(Locale.ENGLISH));
                showColumn.add(DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH));
            }

        }

        // Runs after the defaults and before anything is applied, so subclasses can move keys
        // between the lists and change headers.
        customColumn(tabManagerBean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);

        // Hidden columns are applied first, so a key present in both lists ends up visible.
        this.getView().setVisible(false, hiddenColumn.toArray(new String[0]));
        this.getView().setVisible(true, showColumn.toArray(new String[0]));

        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        List<Control> controls = entryGrid.getItems();
        controls.forEach(control -> {
            // Headers change only for grid items present in the map; info columns and permission
            // columns keep their own headers.
            if (key2ColumnName.containsKey(control.getKey())) {
                entryGrid.setColumnProperty(control.getKey(), "header", key2ColumnName.get(control.getKey()));
            }
        });
    }

    /**
     * 由子类扩展自定义隐藏列或列名
     *
     * @param bean
     * @param authTypeTabEnum
     * @param showColumn
     * @param hiddenColumn
     * @param key2ColumnName
     */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum,
                                List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {

    }

    /**
     * Refreshes headers from the tab with the given key under the current first-level tab. If no
     * such tab exists, nothing changes.
     */
    private void loadEntryEntity(String tabKey) {
        TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(), getCurrentTab("tabap"));
        tabManager.getTabs().stream().filter(tab -> tab.getTabKey().equals(tabKey)).findFirst()
                .ifPresent(tab -> updateEntryEntityColumnName(tab.getData()));
    }

    /**
     * Switches first-level tabs. The grid is saved under the previous tab from the cache, the
     * target's groups are rendered and the grid is refilled from the target's selected group.
     */
    private void changeFirstLevelTab(String tabKey) {
        String firstLevelTabKey = getCache().get("tabap");
        if (!StringUtils.equals(firstLevelTabKey, tabKey)) {
            // If the current rows fail validation, the old tab is made active again and the stored
            // key stays unchanged, so the unsaved rows are kept.
            try {
                // 添加值到缓存
                getTabManagerHelper().cacheByTabGroupKey(getCache(), firstLevelTabKey, requestEntryEntityData());
            } catch (KDBizException e) {
                Tab tab = (Tab) this.getControl("tabap");
                tab.activeTab(firstLevelTabKey);
                this.getView().showTipNotification(e.getMessage());
                return;
            }
            renderSecondLevelTab(tabKey);
            resetEntryEntity();

            // 管理系统动态隐藏是否管理列
            AuthTypeEnum authType = DataRoleUtils.getAuthType(tabKey);
            if (authType != null) {
                for (DataPermValEnum value : DataPermValEnum.values()) {
                    // Hides every permission column except MANAGE on an admin tab. fillEntryEntity
                    // later restores the proper set when the selected group has rows.
                    this.getView().setVisible((authType == AuthTypeEnum.ADMIN
                            && value == DataPermValEnum.MANAGE), value.name().toLowerCase(Locale.ENGLISH));
                }
            }
            getTabManagerHelper().selectTab(getCache(), tabKey,
                    data -> fillEntryEntity(data), this::getTab);
        }
        // 更新一级页签
        getCache().put("tabap", tabKey);
    }

    // 渲染第二级页签
    private void renderSecondLevelTab(String firstLevelTabKey) {
        // Rebuilds the second-level tab control and its close metadata from cache; with no groups
        // it hides the tabs and empties the grid instead.
        TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(), firstLevelTabKey);
        boolean hasTab = CollectionUtils.isNotEmpty(tabManager.getTabs());
        showSecondLevelTab(hasTab);
        if (hasTab) {
            this.getView().updateControlMetadata("tabap1", tabManager.createTabAp("tabap1").createControl());
            tabManager.getTabs().forEach(tab -> getView().updateControlMetadata(tab.getTabKey(), TabManager.TAB_CLOSE));
        }
    }

    /**
     * Builds the consumer that turns grid rows into TabRowBeans for a cached tab. Its checks run
     * only when the consumer is applied, and any failure is thrown as a KDBizException that
     * carries the 1-based row number.
     */
    private Consumer<TabManagerBean> requestEntryEntityData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<TabRowBean> tabRowBeans = new ArrayList<>();
        return data -> {
            Map<String, Integer> map = new HashMap<>(16);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                TabRowBean tabRowBean = DataRoleUtils.transfer2TabRowBean(data, entry, i + 1);
                // A permission value of 0 means no box is checked on that row.
                if (tabRowBean.getPermVal() == 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("第%d行未勾选权限项。", "DataRoleRightAuthPlugin_8", "epm-epbs-formplugin", new Object[0]), i + 1));
                }
                StringJoiner key = new StringJoiner("|");
                for (PermMemberBean permMemberBean : tabRowBean.getPermMemberBeanList()) {
                    if (StringUtils.isEmpty(permMemberBean.getMemberid())) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("第%d行存在未配置成员数据。",
                                        "DataRoleRightAuthPlugin_9", "epm-epbs-formplugin", new Object[0]), i + 1));
                    }
                    // The duplicate key joins each member's id and scope with "|". For example,
                    // members (A, 1) and (B, 2) give "A|1|B|2", and a later row with the same key
                    // reports both row numbers.
                    key.add(permMemberBean.getMemberid()).add(permMemberBean.getScope() + "");
                }
                if (map.containsKey(key.toString())) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("第%1$d行与第%2$d行记录相同。", "DataRoleRightAuthPlugin_10", "epm-epbs-formplugin", new Object[0]), map.get(key.toString()), i + 1));
                }
                map.put(key.toString(), i + 1);
                tabRowBeans.add(tabRowBean);
            }
            data.setTabRowBeans(tabRowBeans);
        };
    }

    /**
     * Switches second-level tabs. Returns false after a validation or load failure, having made
     * the previously selected tab active again and shown the message.
     */
    private boolean changeSecondLevelTab(String tabKey) {
        TabInfo<TabManagerBean> selectedTabInfo = getTabManagerHelper().getTabManager(getCache(),
                getCurrentTab("tabap")).getSelectedTabInfo();
        try {
            // 添加值到缓存
            if (selectedTabInfo != null && !StringUtils.equals(selectedTabInfo.getTabKey(), tabKey)) {
                getTabManagerHelper().cacheByTabGroupKey(getCache(), getCurrentTab("tabap"), requestEntryEntityData());
                resetEntryEntity();
            }
            // The fill can also throw, for example on the dimension limit, and that case lands in
            // the same catch.
            getTabManagerHelper().selectTab(getCache(), getCurrentTab("tabap"), tabKey,
                    data -> fillEntryEntity(data), this::getTab);
            return true;
        } catch (KDBizException e) {
            if (selectedTabInfo != null) {
                Tab tab = (Tab) this.getControl("tabap1");
                tab.activeTab(selectedTabInfo.getTabKey());
            }
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
    }

    /**
     * Tells whether a dimension column is dimension 0 of a BIZ tab, or of an ADMIN tab whose biz
     * id is ADMIN_BIZ. For example, "number_dim0" on a BIZ tab gives true and "number_dim1" gives
     * false.
     */
    protected final boolean isBizSetColumn(String colKey) {
        int index = getIndex(colKey);
        TabInfo<TabManagerBean> selectedTabInfo = getCurrentTabManager().getSelectedTabInfo();
        TabManagerBean data = selectedTabInfo.getData();
        if (index == 0 && (data.getAuthType() == AuthTypeEnum.BIZ.getType()
                || (data.getAuthType() == AuthTypeEnum.ADMIN.getType() && data.getBizId() == AuthTypeTabEnum.ADMIN_BIZ.getBizId()))) {
            return true;
        }
        return false;
    }

    /**
     * Empties the grid.
     */
    private void resetEntryEntity() {
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (BTN_ADDNEWTAB.equals(closedCallBackEvent.getActionId())) {
            // 当前一级页签
            String firstLevelTabKey = getCurrentTab("tabap");
            // A null return means the dialog closed without choosing a group.
            String groupId = (String) closedCallBackEvent.getReturnData();
            if (groupId == null) {
                return;
            }
            // 根据一级页签转换授权类型
            AuthTypeEnum authTypeEnum = DataRoleUtils.firstLevelTab2AuthTypeEnum(firstLevelTabKey);
            if (authTypeEnum == null) {
                getView().showTipNotification(ResManager.loadKDString("当前页签授权类型不支持。", "DataRoleRightAuthPlugin_11", "epm-epbs-formplugin", new Object[0]));
                return;
            }
            // 同个分组下校验是否重复
            TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(), firstLevelTabKey);
            if (tabManager == null || tabManager.getTabs() == null) {
                // ignore
            } else if (tabManager.getTabs().stream().anyMatch(e -> groupId.equals(e.getData().getGroupId() + ""))) {
                getView().showTipNotification(ResManager.loadKDString("当前页签授权类型已引用，不可重复引用。",
                        "DataRoleRightAuthPlugin_12", "epm-epbs-formplugin", new Object[0]));
                return;
            }

            // 添加值到缓存
            getTabManagerHelper().cacheByTabGroupKey(getCache(), firstLevelTabKey,
                    requestEntryEntityData());
            // 添加tabManager
            TabManagerBean tabManagerBean = DataRoleUtils.createTabManagerBean(authTypeEnum, getModelId(),
                    getSelectLeftBizModelId(), NumberUtils.toLong(groupId));
            getTabManagerHelper().addTab(getCache(), firstLevelTabKey, true, tabManagerBean);
            // 渲染页签
            renderSecondLevelTab(firstLevelTabKey);
            // 渲染选中操作
            getTabManagerHelper().selectTab(getCache(), firstLevelTabKey,
                    data -> fillEntryEntity(data), this::getTab);
            // Called directly because the new tab may have no rows, in which case fillEntryEntity
            // returns before setting headers.
            updateEntryEntityColumnName(tabManagerBean);
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");

            printPageLog();
        }
    }


    /**
     * Logs the whole parent cache and every entry whose key contains the model id followed by
     * "tab". For model 100 that is any key containing "100tab", with values deserialized to JSON
     * and empty values logged as "[]".
     */
    protected void printPageLog() {
        // 调试信息
        Map<String, String> all = getCache().getAll();
        log.info("数据权限父页面缓存pageclass：" + getCache().toString());
        all.forEach((k, v) -> {
            if (k.contains(getModelId() + "tab")) {
                log.info("数据权限pageMap：" + (StringUtils.isEmpty(v) ? "[]" : ObjectSerialUtil.toJson(ObjectSerialUtil.deSerializedBytes(v))));
            }
        });
    }

    /**
     * Supplies the second-level tab control to TabManagerHelper.
     */
    private Tab getTab() {
        return (Tab) this.getControl("tabap1");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only Cancel stops the flow; any other result proceeds.
        if (MessageBoxResult.Cancel.getValue() == result.getValue()) {
            return;
        }

        // 删除tabManager
        if (BTN_DELETETAB.equals(messageBoxClosedEvent.getCallBackId())) {
            String firstLevelTabKey = getCurrentTab("tabap");
            // Removes the active second-level group of the current first-level tab from the cache.
            getTabManagerHelper().clear(getCache(), firstLevelTabKey, getCurrentTab("tabap1"));
            TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(), firstLevelTabKey);
            // When groups remain and at least one is not selected, the last group is marked
            // selected.
            if (!tabManager.getTabs().isEmpty() && tabManager.getTabs().stream().anyMatch(e -> !e.isSelected())) {
                // 若还存在页签，默认选中最后一个
                tabManager.getTabs().get(tabManager.getTabs().size() - 1).setSelected(true);
            }
            // 渲染页签
            this.getView().updateControlMetadata("tabap1", tabManager.createTabAp("tabap1").createControl());
            tabManager.getTabs().forEach(tab -> getView().updateControlMetadata(tab.getTabKey(), TabManager.TAB_CLOSE));
            // 渲染选中操作
            this.getModel().deleteEntryData("entryentity");
            // 隐藏页签
            if (tabManager.getTabs().isEmpty()) {
                showSecondLevelTab(false);
            } else {
                String tabKey = tabManager.getSelectedTabInfo().getTabKey();
                // The target is the group that was just selected, so changeSecondLevelTab does not
                // cache the emptied grid over that group's rows before loading them.
                if (changeSecondLevelTab(tabKey)) {
                    loadEntryEntity(tabKey);
                }
            }
            this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
        }
    }

    /**
     * Picks the helper for the node id exactly as stored in the parent cache.
     */
    private TabManagerHelper<TabManagerBean> getTabManagerHelper() {
        return TabManagerHelper.getInstance(getCache(), getCache().get("leftTreeBizModelId"));
    }

    private TabManager<TabInfo<TabManagerBean>> getCurrentTabManager() {
        return getCurrentTabManager(getCurrentTab("tabap"));
    }

    /**
     * Passes the node id through its parsed long, so a missing id becomes "0" here instead of the
     * null that getTabManagerHelper passes.
     */
    private TabManager<TabInfo<TabManagerBean>> getCurrentTabManager(String tabGroupKey) {
        TabManagerHelper<TabManagerBean> instance = TabManagerHelper.getInstance(getCache(), String.valueOf(getSelectLeftBizModelId()));
        return instance.getTabManager(getCache(), tabGroupKey);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        AuthTypeEnum authType = getAuthType();
        // 管理员授权默认勾选管理，分组有权限时默认勾选无权限，否则默认勾选写
        String permValKey = DataPermValEnum.WRITE.name().toLowerCase(Locale.ENGLISH);
        if (authType == AuthTypeEnum.ADMIN) {
            permValKey = DataPermValEnum.MANAGE.name().toLowerCase(Locale.ENGLISH);
        } else {
            if (groupHasPerm()) {
                permValKey = DataPermValEnum.NOT_PERM.name().toLowerCase(Locale.ENGLISH);
            }
        }
        if (rowDataEntities != null && rowDataEntities.length > 0) {
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                this.getModel().setValue(permValKey, true, rowDataEntity.getRowIndex());
            }
        }
    }


    @Override
    public void destory() {
        super.destory();
        this.getCache().saveChanges();
        log.info("数据权限父页面缓存同步destory：" + this.getCache().toString());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("save".equals(e.getKey())) {
            // 缓存当前页面数据
            String currentTab = getCurrentTab("tabap");
            getTabManagerHelper().cacheByTabGroupKey(getCache(), currentTab, requestEntryEntityData());
            this.getCache().saveChanges();
            // 触发更新事件
            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            service.addAction("epbsCustomEvent", true);
        }

    }
}
