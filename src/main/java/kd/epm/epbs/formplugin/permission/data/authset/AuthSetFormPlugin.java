/*
 * Edits the data-permission settings of one model, which the user picks in a left tree of models.
 * Each setting type gets a tab holding an AuthBizBean, and the tabs live in a TabManager that is
 * serialized into the page cache. The entry grid shows only the selected tab's rows, so
 * fillEntryEntityToTabInfo copies the grid back into that tab before any tab switch, validation or
 * save. validateData and validate turn each row's dimensions into a bitmask to find duplicate,
 * containing and overlapping rows. Confirm dialogs and child forms report back through callback
 * ids that encode the pending action, and the dirty flag decides whether switching models first
 * asks to save.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.data.AuthSetRowBean;
import kd.epm.epbs.business.permission.data.AuthSetSaveOp;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ModelUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.math3.util.Pair;

public class AuthSetFormPlugin extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener, IConsumerService {

    /**
     * Key of the Tab control. initEntryEntityControl rebuilds it from the tab manager's metadata,
     * and registerListener attaches the tab-select listener to it.
     */
    private static final String TABAP_KEY = "tabap";
    /**
     * Tab keys are the bean number in lower case plus this suffix. click strips it to recover the
     * numbers, and closedCallBack appends it to find a tab again.
     */
    private static final String TABPAGE_SUFFIX = "_tabpageap";

    /**
     * Page-cache key for the model node the user clicked while edits were unsaved. It is read once
     * the save/discard dialog answers and removed after the tree is refocused.
     */
    private static final String WILL_SELECT_MODEL_CACHE = "willSelectModelId";

    /**
     * Loaded lazily by getTabManager. Any change to the tabs must be followed by cacheTabManager,
     * or it is not written back to the page cache.
     */
    private TabManager<TabInfo<AuthBizBean>> authTabManager;

    private Long modelId = null;

    /**
     * Tries AuthSetF7Helper first and falls back to the focused tree node when that gives null or
     * a value below 1. For example, focus id "123" gives 123 and an empty focus gives 0. Once the
     * field is set it is returned without reading the view again, so the first value found in this
     * plugin instance is the one that sticks.
     */
    protected long getModelId() {
        if (modelId == null) {
            modelId = AuthSetF7Helper.getModelId(getView());
            if (modelId == null || modelId < 1) {
                TreeView treeView = getControl("treeviewap");
                String modelIdStr = treeView.getTreeState().getFocusNodeId();
                modelId = StringUtils.isEmpty(modelIdStr) ? 0 : Long.parseLong(modelIdStr);
            }
        }
        return this.modelId;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();
        // 不展示页面内容（右侧），需等到选择体系选定，展示业务设置和维度设置
        getView().setVisible(false, "advconap", "left_subflexcontainer");
    }

    /**
     * Rebuilds the manager from its serialized form in the page cache. If nothing has been cached
     * yet, it starts with an empty manager.
     */
    private TabManager<TabInfo<AuthBizBean>> getTabManager() {
        if (authTabManager == null) {
            String s = getPageCache().get("key_tab_manager_cache");
            if (StringUtils.isNotEmpty(s)) {
                authTabManager = (TabManager<TabInfo<AuthBizBean>>) ObjectSerialUtil.deSerializedBytes(s);
            } else {
                authTabManager = new TabManager<>();
            }
        }
        return this.authTabManager;
    }

    /**
     * Does nothing when the manager was never loaded in this instance, so an untouched cached copy
     * is not overwritten.
     */
    private void cacheTabManager() {
        if (this.authTabManager != null) {
            getPageCache().put("key_tab_manager_cache", ObjectSerialUtil.toByteSerialized(this.authTabManager));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnsetting", "adddimtab", "deldimtab",
                "single_dimtext", "admin_biztext", "admin_dimtext",
                "biztext", "multi_dimtext", "btnok", "btncancel");
        // Tab switches go through tabSelected, which moves grid rows between tabs. Clicks on model
        // nodes go through treeNodeClick.
        Tab tabap = this.getView().getControl(TABAP_KEY);
        tabap.addTabSelectListener(this);
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 当切换到业务表时，业务表的假数据就只能设置一次，不允许修改和删除
        TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
        if (selectedTabInfo == null || StringUtils.isEmpty(selectedTabInfo.getData().getEntityNumber())) {
            this.getView().showTipNotification(ResManager.loadKDString("无相关设置数据。", "AuthSetFormPlugin_4", "epm-epbs-formplugin", new Object[0]));
            return;
        }
        if (evt.getItemKey().equals("bar_addrow")) {
            if (!bizControlStyle(true)) {
                // For the single-dimension tab, the grid is flushed into the tab first so the
                // selection form opened next sees the rows currently on screen.
                if (selectedTabInfo.getData().getAuthbiz() == AuthTypeTabEnum.SINGLE_DIM.getBizId()) {
                    fillEntryEntityToTabInfo();
                }
                // 控制右侧浮层
                AuthSetF7Helper.openAuthSetEntryF7(getView(), getTabManager());
            }
        }
    }

    /**
     * Applies only in business mode and only to tabs whose type lacks the ",1," code. For those
     * tabs it returns true, which stops the caller from opening the selection form. With an empty
     * grid and isadd true, it creates one placeholder row and disables the add button. After a row
     * delete it is called with false, which re-enables the button once the grid is empty again.
     */
    private boolean bizControlStyle(boolean isadd) {
        TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
        AuthTypeEnum authType = getAuthType();
        if (authType == AuthTypeEnum.BIZ) {
            // The surrounding commas stop codes such as 11 or 21 from matching code 1.
            if (!selectedTabInfo.getData().getType().contains(",1,")) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection("entryentity");
                if (dys.isEmpty()) {
                    if (isadd) {
                        AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
                        //初始化新增项
                        int row = getModel().createNewEntryRow("entryentity");
                        // Each row gets a fresh global group id. beforeSave compares these ids
                        // with the stored ones to find rows that were deleted.
                        getModel().setValue("group", GlobalIdUtil.genGlobalLongId(), row);
                        // The text column key is the enum name in lower case plus "text". For
                        // example, SINGLE_DIM gives single_dimtext and Multi_DIM gives
                        // multi_dimtext, matching the click keys registered above.
                        getModel().setValue(tabEnum.name().toLowerCase() + "text", "", row);
                        getModel().setValue("authbiztype", selectedTabInfo.getName(), row);
                        formatBizTypeRow(row);
                        getView().updateView("entryentity");
                        getModel().setDataChanged(true);
                    }
                    this.getView().setEnable(!isadd, "bar_addrow");
                }
                return true;
            }
        }
        return false;
    }

    private AuthTypeEnum getAuthType() {
        return AuthSetF7Helper.getAuthType(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("adddimtab".equals(key) || "deldimtab".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epbs_authtype_select");
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            // Needs a focused tree node, because Long.parseLong throws on an empty id.
            Long modelId = Long.parseLong(treeView.getTreeState().getFocusNodeId());
            formShowParameter.setCustomParam("appnum", ModelUtil.getAppType(modelId).getAppNum());
            formShowParameter.setCustomParam("authtype", getAuthType().getType() + "");
            String isappend = "adddimtab".equals(key) ? "1" : "0";
            formShowParameter.setCustomParam("isappend", isappend);

            // 选过的类型不再提供
            List<String> collect = getTabManager().getTabs().stream().map(e -> e.getTabKey()
                    .substring(0, e.getTabKey().length()  - TABPAGE_SUFFIX.length())).collect(Collectors.toList());
            formShowParameter.setCustomParam("numbers", collect);

            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(ResManager.loadKDString("类型设置", "AuthSetFormPlugin_5", "epm-epbs-formplugin", new Object[0]));
            // The callback id ends in "1" for append and "0" for remove. closedCallBack reads this
            // digit after the "authtype_select" prefix.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "authtype_select" + isappend));
            this.getView().showForm(formShowParameter);
        } else if ("btnok".equals(key)) {
            // Source 0 makes any confirm dialog raised by beforeSave come back as
            // "validateSave_0", which finishes with saveWithExit.
            if (validateData() && beforeSave(0)) {
                saveWithExit();
            }
        }
    }

    /**
     * 保存后关闭当前页面
     */
    private void saveWithExit() {
        saveData();
        // The parent form receives a success result before this view closes.
        this.getView().returnDataToParent(new EpbsOperationResult(true, null, null));
        this.getView().close();
    }

    /**
     * Saves, moves the pending model id into "selectModelId", and rebuilds the tabs. The dirty
     * flag is cleared at the end because the rebuilt grid matches what is stored.
     */
    private void saveWithSwitchModel() {
        saveData();
        this.getPageCache().put("selectModelId", this.getPageCache().get(WILL_SELECT_MODEL_CACHE));
        createReportTab();
        getModel().setDataChanged(false);
    }

    /**
     * 一是对界面上所有数据进行逻辑判断，包括业务设置的校验和维度设置的校验<br/>
     * 二是校验设置的数据是否可保存
     */
    private boolean validateData() {
        // 将当前分录数据写回选中的标签
        fillEntryEntityToTabInfo();
        // The flushed tabs are cached first, so the rest of this method and any later save use the
        // same state.
        cacheTabManager();
        List<TabInfo<AuthBizBean>> tabs = getTabManager().getTabs();
        // A model id of 0 means no model is selected, and there is nothing to save against.
        if (AuthSetF7Helper.getModelId(getView()) == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系，修改后保存。", "AuthSetFormPlugin_21", "epm-epbs-formplugin", new Object[0]));
            return false;
        }
        // 业务设置的标签页里面每一行的设置不能有包涵或被包涵关系
        int skip = this.getAuthType() == AuthTypeEnum.BIZ ? 1 : 0;
        // Shared by all tabs. Each new dimension number gets the next power of two: the first gets
        // 1, the second 2, the third 4. A row's sum then works as the set of its dimensions.
        Map<String, Integer> dim2BinaryPosMap = new HashMap<>(16);
        int i = 0;
        int j = 0;
        String msg = null;

        for (TabInfo<AuthBizBean> tab : tabs) {
            AuthBizBean value = tab.getData();
            if (value.getDatas() != null && !value.getDatas().isEmpty()) {

                List<Pair<Integer, String>> sums = value.getDatas().values().stream().map(e -> {
                    int sum = e.getDetails().stream().skip(skip).mapToInt(a -> {
                        return dim2BinaryPosMap.computeIfAbsent(a.getDimNumber(), k -> 1 << dim2BinaryPosMap.size()).intValue();
                    }).sum();
                    return Pair.create(sum, e.getDetails().stream().map(a -> a.getName()).collect(Collectors.joining(";")));
                }).collect(Collectors.toList());

                // Compares each pair of rows once. Equal masks are reported as duplicates. If the
                // AND of two masks equals either mask, one row's dimensions lie inside the
                // other's. For example, {A,B}=3 and {A}=1 give 3&1=1, which is a containment.
                // {A,B}=3 and {B,C}=6 give 2, which matches neither mask, so that pair is allowed.
                for (i = 0; i < sums.size() - 1; i++) {
                    for (j = i + 1; j < sums.size(); j++) {

                        if (sums.get(i).getKey().equals(sums.get(j).getKey())) {
                            msg = String.format(ResManager.loadKDString("%1$s的第%2$s行数据和第%3$s行数据不可重复设置。", "AuthSetFormPlugin_6", "epm-epbs-formplugin", new Object[0]),
                                    tab.getData().getName(), i + 1, j + 1);
                            // This break leaves only the inner loop. The msg checks after it stop
                            // the outer loop and then the tab loop.
                            break;
                        }

                        int c = sums.get(i).getKey() & sums.get(j).getKey();
                        if ((c == sums.get(i).getKey() || c == sums.get(j).getKey()) && c != 0) {
                            msg = String.format(ResManager.loadKDString("%1$s的第%s行数据【%2$s】和第%3$s行数据【%4$s】存在包含关系，不可同时存在。", "AuthSetFormPlugin_7", "epm-epbs-formplugin", new Object[0]),
                                    tab.getData().getName(), i + 1, sums.get(i).getValue(), j + 1, sums.get(j).getValue());
                            break;
                        }
                    }
                    if (StringUtils.isNotEmpty(msg)) {
                        break;
                    }
                }
            }
            if (StringUtils.isNotEmpty(msg)) {
                break;
            }
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return false;
        }
        // 校验单维度的有权设置与维度组合是否冲突，并收集已不存在的维度
        Map<String, Boolean> singleDimMap = new HashMap<>(16);
        List<String> dimNoExists = new ArrayList<>(1);
        if (getAuthType() == AuthTypeEnum.BIZ) {
            // In business mode, the single-dimension settings are read from storage, not from the
            // tabs, because the tabs on screen are the business ones.
            List<AuthBizBean> singleDimBeans = AuthSetUtils.queryAuthSets(AuthTypeEnum.DIM, getModelId(), this.isDefaultSet() ? 0 : 1, new QFilter("authbiz", "=", AuthTypeTabEnum.SINGLE_DIM.getBizId()));
            singleDimBeans.get(0).getDatas().values().forEach(e -> e.getDetails().forEach(a -> {
                    singleDimMap.put(a.getDimNumber(), e.isHasPerm());
                    if (StringUtils.isEmpty(a.getName())) {dimNoExists.add(a.getDimNumber());}
            }));

            // Any dimension used in a business-tab row after the business column that has
            // permission as a single dimension blocks the save. Combinations must use dimensions
            // that have no permission by default.
            Set<String> dims = new HashSet<>(16);
            tabs.forEach(e -> {
                e.getData().getDatas().values().stream().flatMap(a -> a.getDetails().stream().skip(1))
                        .filter(a -> singleDimMap.getOrDefault(a.getDimNumber(), Boolean.FALSE))
                        .forEach(a -> dims.add(a.getDimNumber()));
            });
            if (!dims.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度组合不符合要求,维度组合配置必须是默认无权，%s", "AuthSetFormPlugin_10", "epm-epbs-formplugin", new Object[0]),
                        dims.stream().collect(Collectors.joining(","))));
                return false;
            }
        } else if (getAuthType() == AuthTypeEnum.DIM) {
            // In dimension mode, the first tab is read as the single-dimension settings and the
            // second tab as the combinations.
            tabs.get(0).getData().getDatas().values().forEach(e -> e.getDetails().forEach(a -> {
                singleDimMap.put(a.getDimNumber(), e.isHasPerm());
                if (StringUtils.isEmpty(a.getName())) {dimNoExists.add(a.getDimNumber());}
            }));
            if (tabs.size() > 1) {
                for (AuthSetRowBean bean : tabs.get(1).getData().getDatas().values()) {
                    // Maps each detail to "has no permission" and counts the distinct values. A
                    // count of 2 means the row mixes dimensions with and without permission. For
                    // example, A (has permission) with B (none) gives {false,true}, so the row is
                    // rejected.
                    long count = bean.getDetails().stream().map(e -> !singleDimMap.getOrDefault(e.getDimNumber(), Boolean.FALSE)).distinct().count();
                    if (count == 2) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("维度组合不符合要求,维度组合必须都是无权或有权，%s", "AuthSetFormPlugin_8", "epm-epbs-formplugin", new Object[0]),
                                bean.getDetails().stream().map(e -> e.getName()).collect(Collectors.joining("；"))));
                        return false;
                    }
                }
            }
            // Dimensions whose stored name is empty are reported as no longer existing.
            if (!dimNoExists.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度编码【%s】已不存在，可能已删除。", "AuthSetFormPlugin_9", "epm-epbs-formplugin", new Object[0]),
                        dimNoExists.stream().collect(Collectors.joining(","))));
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the group ids stored for this model and auth type, then removes the ids still present
     * in any tab. What is left are rows deleted in this session. If any of those still has
     * permission assignments, a Yes/No confirm is shown with the callback id "validateSave_" plus
     * the source, and false is returned so the caller waits for the answer.
     */
    private boolean beforeSave(int source) {
        // 判断设置保存的时候是否被删除了有数据权限分配记录的授权方式
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("authtype", "=", getAuthType().getType() + "");

        DynamicObjectCollection dys = QueryServiceHelper.query("epbs_auth_set", "entryentity.group", qFilter.toArray());
        Set<Object> oldGroupIds = dys.stream().map(e -> e.get("entryentity.group")).collect(Collectors.toSet());
        Set<Long> newGroupIds = getTabManager().getTabs().stream().flatMap(e -> e.getData().getDatas().keySet().stream()).collect(Collectors.toSet());
        oldGroupIds.removeAll(newGroupIds);
        if (!oldGroupIds.isEmpty() && AuthSetUtils.groupCheck(isDefaultSet() ? 0 : getModelId(), oldGroupIds)) {
            this.getView().showConfirm(ResManager.loadKDString("保存后被删行的授权设置的权限将被删除。", "AuthSetFormPlugin_18", "epm-epbs-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("validateSave_" + source, this));
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a model. The default setting is saved under model 0, but the app number
     * is still taken from the real model id.
     */
    private void saveData() {
        long modelId = getModelId();
        if (modelId == 0L) {
            return;
        }
        List<AuthBizBean> collect = getTabManager().getTabs().stream().map(e -> e.getData()).collect(Collectors.toList());
        new AuthSetSaveOp(this.isDefaultSet() ? 0 : modelId, ModelUtil.getAppType(modelId).getAppNum(), getAuthType()).genDys(collect).save();
    }

    protected boolean isDefaultSet() {
        return AuthSetF7Helper.isDefaultSet(this.getView());
    }

    /**
     * Builds the tree from epbs_model records, ordered by the latest modification first, and keeps
     * the current focus id. In default-setting mode the models are filtered by the "appnum" custom
     * parameter. Otherwise the tree is limited to the models the user may access in the apps tied
     * to the current auth type.
     */
    private void initLeftTree() {
        TreeView treeView = (TreeView) this.getControl("treeviewap");
        DynamicTreeContext context = new DynamicTreeContext("epbs_model");
        context.setFocusTreeId(treeView.getTreeState().getFocusNodeId());
        context.setSelectFields("id,shownumber as number,name");
        context.setOrderby("modifytime desc");
        context.setRootName(ResManager.loadKDString("体系", "AuthSetFormPlugin_11", "epm-epbs-formplugin", new Object[0]));
        if (isDefaultSet()) {
            context.setqFilters(new QFilter("srcappnum", "=", this.getView().getFormShowParameter().getCustomParam("appnum")).toArray());
        } else {
            Set<String> appnums = AuthSetF7Helper.getAppNumsFromAuthSet(getAuthType());
            Set<Long> modelids = ModelPermHelper.getLimitedModelListByUser(appnums.stream().map(e -> AppTypeEnum.getEnumByAppnum(e)).toArray(AppTypeEnum[]::new));
            context.setqFilters(new QFilter("id", "in", modelids).toArray());
        }
        new NoParentDynamicTreeBuilder(context).buildTree(treeView).nodeClick();
    }

    /**
     * 将entryentity的数据填充到tab内
     */
    public void fillEntryEntityToTabInfo() {
        TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
        if (selectedTabInfo == null) {return;}
        DynamicObjectCollection dys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int prefix = getAuthType() == AuthTypeEnum.BIZ ? 1 : 0;

        AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
        String textField = tabEnum.name().toLowerCase() + "text";
        AuthBizBean bean = selectedTabInfo.getData();
        bean.getDatas().clear();
        for (int i = 0; i < dys.size(); i++) {
            String values = dys.get(i).getString("authsetvalue");
            Long groupId = dys.get(i).getLong("group");
            boolean hasperm = dys.get(i).getBoolean("hasperm");
            // Rows with an empty authsetvalue are skipped and so are not kept in the tab.
            if (StringUtils.isNotEmpty(values)) {
                String[] split = values.split(",");
                // The limit keeps the name array no longer than the code array.
                String[] names = dys.get(i).getString(textField).split(";", split.length);
                for (int j = 0; j < split.length; j++) {
                    if (j - prefix >= 0) {
                        bean.addData(groupId, AuthSetDetailBean.createInstance(split[j], names[j - prefix]), hasperm);
                    } else {
                        bean.addData(groupId, AuthSetDetailBean.createInstance(split[j], null), hasperm);
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Toggling the permission flag alone marks the form dirty, so switching models will prompt
        // to save.
        if (e.getProperty().getName().equals("hasperm")) {
            this.getModel().setDataChanged(true);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evnt) {
        tabSelected(evnt.getTabKey());
    }

    /**
     * Skips a tab that is already selected. Otherwise it moves the grid into the old tab, loads
     * the new tab's rows, selects it and sets the column visibility. The flush must run before
     * selectTabInfo, because fillEntryEntityToTabInfo writes into whichever tab is selected at
     * that moment.
     */
    private void tabSelected(String tabKey) {
        TabInfo<AuthBizBean> tabInfo = getTabManager().getTabInfo(tabKey);
        if (tabInfo.isSelected()) {
            return;
        }
        // The dirty flag is restored at the end, so rebuilding the rows does not leave it
        // different from what it was before the switch.
        boolean dataChanged = getModel().getDataChanged();
        fillEntryEntityToTabInfo();
        this.getModel().deleteEntryData("entryentity");

        AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(tabInfo.getData().getAuthbiz());
        String textField = tabEnum.name().toLowerCase() + "text";
        if (tabInfo.getData().getDatas() != null && !tabInfo.getData().getDatas().isEmpty()) {
            // Rows are created in one batch and then filled by index, in the map's iteration
            // order.
            this.getModel().batchCreateNewEntryRow("entryentity", tabInfo.getData().getDatas().size());
            Map<Long, AuthSetRowBean> datas = tabInfo.getData().getDatas();
            String authbiztype = null;
            int skip = 0;
            // 如果是数据权限设置-业务数据设置，需要多一行“业务数据”列
            if (this.getAuthType() == AuthTypeEnum.BIZ) {
                authbiztype = tabInfo.getName().getLocaleValue();
                skip = 1;
            }
            int i = 0;
            for (Map.Entry<Long, AuthSetRowBean> entry : datas.entrySet()) {
                // authsetvalue holds every detail, including the business column, while the text
                // skips it. This mirrors how fillEntryEntityToTabInfo reads rows back.
                this.getModel().setValue("authsetvalue", entry.getValue().getDetails().stream().map(e -> e.getEntityNumber() + "#" + e.getDimNumber()).collect(Collectors.joining(",")), i);
                this.getModel().setValue(textField, entry.getValue().getDetails().stream().skip(skip).map(e -> e.getName()).collect(Collectors.joining(";")), i);
                this.getModel().setValue("group", entry.getKey(), i);
                this.getModel().setValue("hasperm", entry.getValue().isHasPerm() ? "1" : "0", i);
                // The post-increment moves to the next row only after the last field of the
                // current row is set.
                this.getModel().setValue("authbiztype", authbiztype, i++);
            }
        }

        getTabManager().selectTabInfo(tabKey);
        // 隐藏和展示
        EntryGrid grid = getControl("entryentity");
        AuthTypeEnum authType = getAuthType();
        grid.setColumnProperty("authbiztype", "visible", authType == AuthTypeEnum.BIZ);

        // The text column is shown only for tabs whose type contains code 1 or 4, or for the
        // ADMIN_BIZ tab. Text columns of all other tab types are hidden.
        boolean flag = isBizBindingDim(tabInfo) || tabEnum == AuthTypeTabEnum.ADMIN_BIZ;
        // 非默认设置，才允许用户设置有权无权的;参数未开启，不展示
        boolean showHasPermControl = tabEnum == AuthTypeTabEnum.SINGLE_DIM && !this.isDefaultSet() && ParamSettingServiceHelper.getBoolean(getModelId(), "EPM006");

        for (AuthTypeTabEnum t : AuthTypeTabEnum.values()) {
            if (t == tabEnum) {
                grid.setColumnProperty(textField, "visible", flag);
            } else {
                grid.setColumnProperty(t.name().toLowerCase() + "text", "visible", false);
            }
        }
        // When the text column is hidden and the tab already has rows, the add button is disabled.
        // For example, a business tab of type ",2," with one row cannot get a second row.
        boolean flag2 = !flag && tabInfo.getData().getDatas() != null && tabInfo.getData().getDatas().size() > 0;
        this.getView().setEnable(!flag2, "bar_addrow");
        grid.setColumnProperty("hasperm", "visible", showHasPermControl);
        //缓存标签页
        cacheTabManager();

        getModel().setDataChanged(dataChanged);
    }

    private boolean isBizBindingDim(TabInfo<AuthBizBean> tabInfo) {
        String type = tabInfo.getData().getType();
        return type.contains(",1,") || type.contains(",4,");
    }

    /**
     * 生成数据权限设置页面标签
     */
    public void createReportTab() {
        TabManager<TabInfo<AuthBizBean>> tabManager = getTabManager();
        //页签释放
        tabManager.releaseAll();
        AuthTypeEnum authType = getAuthType();
        long modelId = AuthSetF7Helper.getModelId(getView());
        if (!this.isDefaultSet()) {
            // 保证用户至少会看到一份类型的数据（默认的）
            AuthSetUtils.copyDefaultAuthSet2Model(modelId);
        }
        // 查询授权设置，每个授权类型生成一个标签
        List<AuthBizBean> tabList = AuthSetUtils.queryAuthSets(authType, modelId, isDefaultSet() ? 0 : 1, null);
        for (AuthBizBean bean : tabList) {
            TabInfo<AuthBizBean> tabInfo = new TabInfo<>(bean.getNumber().toLowerCase() + TABPAGE_SUFFIX, new LocaleString(bean.getName()));
            tabInfo.setData(bean);
            tabManager.addTabInfo(tabInfo);
        }
        // The tab control must exist before tabSelected fills rows into the grid.
        initEntryEntityControl();
        if (CollectionUtils.isNotEmpty(getTabManager().getTabs())) {
            tabSelected(getTabManager().getTabs().get(0).getTabKey());
        }
        getView().setVisible(modelId != 0, "advconap", "left_subflexcontainer");
        getView().setVisible(authType == AuthTypeEnum.BIZ, "deldimtab", "adddimtab");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof DeleteEntry) {
            EntryGrid entryentity = getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // 校验所选行是否已存在授权记录
            List<Object> group = Arrays.stream(selectRows).mapToObj(row -> getModel().getValue("group", row)).collect(Collectors.toList());
            if (AuthSetUtils.groupCheck(isDefaultSet() ? 0L : getModelId(), group)) {
                args.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("所选授权方式已经存在数据权限授权记录，删除该授权方式后，权限记录将被清除，请确认。", "AuthSetFormPlugin_19", "epm-epbs-formplugin", new Object[0])
                        , MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteRow", this));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("newentry")) {
            EntryGrid entryentity = getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // Assumes the grid selects the new row, so the first selected index is that row.
            getModel().setValue("group", GlobalIdUtil.genGlobalLongId(), selectRows[0]);

            // 是业务设置
            if (getAuthType() == AuthTypeEnum.BIZ) {
                TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
                getModel().setValue(tabEnum.name().toLowerCase() + "text", "", selectRows[0]);
                getModel().setValue("authbiztype", selectedTabInfo.getName(), selectRows[0]);
                formatBizTypeRow(selectRows[0]);
                getView().updateView("entryentity");
                getModel().setDataChanged(true);
            }
        } else if (args.getOperateKey().equals("deleteentry")) {
            // Passing false only re-enables the add button once the grid is empty again.
            bizControlStyle(false);
            getModel().setDataChanged(true);
        }
    }

    /**
     * Looks up the tab's business-set record and overwrites the row's authsetvalue with
     * "entitynumber#number". receiveMessage then puts this code in front of the chosen dimensions.
     */
    private void formatBizTypeRow(int rowIndex) {
        TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
        DynamicObject dy = QueryServiceHelper.queryOne("epbs_auth_bizset", "id,name,number,entitynumber"
                , new QFilter("id", "=", selectedTabInfo.getData().getAuthbiz()).toArray());
        getModel().setValue("authsetvalue", dy.getString("entitynumber") + "#" + dy.getString("number"), rowIndex);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if(event.getActionId().startsWith("authtype_select") && event.getReturnData() != null){
            String isAppend = event.getActionId().substring("authtype_select".length());
            EpbsOperationResult<String> res = (EpbsOperationResult<String>) event.getReturnData();
            String authBizNumber = res.getData();
            if("1".equals(isAppend)){
                DynamicObjectCollection bizDys = getBizDys();
                // The dimension entity number comes from the first business set whose biztype is
                // "0", or null if there is none.
                String dimEntityNumber = bizDys.stream().filter(e -> e.getString("biztype").equals("0"))
                        .map(e -> e.getString("entitynumber"))
                        .findFirst().orElseGet(() -> null);
                Optional<DynamicObject> f = bizDys.stream().filter(e -> e.getString("number").equals(authBizNumber)).findFirst();
                if(f.isPresent()){
                    DynamicObject dy = f.get();
                    AuthBizBean bean = new AuthBizBean(dy.getLong("id"), dy.getString("number"), dy.getString("name"), dimEntityNumber);
                    bean.setType(dy.getString("type"));
                    TabInfo<AuthBizBean> tabInfo = new TabInfo<AuthBizBean>(bean.getNumber().toLowerCase() + TABPAGE_SUFFIX, new LocaleString(bean.getName()));
                    tabInfo.setData(bean);
                    getTabManager().addTabInfo(tabInfo);
                    initEntryEntityControl();
                    getModel().setDataChanged(true);
                }
            } else {
                TabInfo<AuthBizBean> tabInfo = getTabManager().getTabInfo(authBizNumber.toLowerCase() + TABPAGE_SUFFIX);
                if(tabInfo != null && !tabInfo.getData().getDatas().isEmpty()){
                    String actionId = "deletetabpage" + tabInfo.getTabKey();
                    this.getView().showConfirm(ResManager.loadKDString("所选授权类型已经存在数据权限授权记录，删除该授权类型后，权限记录将被清除，将不再校验该授权类型的读写权限，请确认。", "AuthSetFormPlugin_20", "epm-epbs-formplugin", new Object[0])
                            , MessageBoxOptions.YesNo, new ConfirmCallBackListener(actionId, this));
                    return;
                }
                if (tabInfo != null){
                    removeTabPage(tabInfo.getTabKey());
                }
            }
            getModel().setDataChanged(true);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String lastModelId = this.getView().getPageCache().get("selectModelId");
        // A click on the model that is already shown, as a node under "#", is ignored.
        if ("#".equals(evt.getParentNodeId()) && nodeId.equals(lastModelId)) {
            return;
        }
        // With unsaved edits, the target is parked under WILL_SELECT_MODEL_CACHE and a
        // Yes/No/Cancel dialog with custom labels is shown. Its answer is handled in
        // confirmCallBack under "switchModelId".
        if (this.getModel().getDataChanged()) {
            this.getPageCache().put(WILL_SELECT_MODEL_CACHE, nodeId);
            Map<Integer, String> btnNames = new HashMap<>(16);
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
            // The node looked up is the model still on screen, and its name fills both
            // placeholders of the message.
            TreeNode treeNode = root.getTreeNode(lastModelId);

            String notSaveExit = ResManager.loadKDString("不保存", "AuthSetFormPlugin_1", "epm-epbs-formplugin", new Object[0]);
            String save = ResManager.loadKDString("保存", "AuthSetFormPlugin_2", "epm-epbs-formplugin", new Object[0]);
            // 7：否按钮，6：是按钮
            btnNames.put(7, notSaveExit);
            btnNames.put(6, save);
            this.getView().showConfirm(ResManager.loadKDString("体系“%1$s”的数据有更改，是否保存对体系“%2$s”的更改？【保存】则保存更改并切换，【不保存】则不保存更改并切换，【取消】则停留原体系页面不做变动。", "AuthSetFormPlugin_3", "epm-epbs-formplugin"
                            , new Object[]{treeNode.getText(), treeNode.getText()}), ""
                    , MessageBoxOptions.YesNoCancel, ConfirmTypes.Default
                    , new ConfirmCallBackListener("switchModelId", this), btnNames);
        } else {
            // With no edits, the view switches at once.
            this.getPageCache().put("selectModelId", nodeId);
            createReportTab();
            this.getModel().setDataChanged(false);
        }
    }

    private DynamicObjectCollection getBizDys() {
        // The business sets are limited to the source app of the current model.
        QFilter qFilter = new QFilter("appnum", "=", ModelCacheHelper.getModel(AuthSetF7Helper.getModelId(this.getView())).getSrcAppNum());
        return QueryServiceHelper.query("epbs_auth_bizset", "id,name,number,type,entitynumber,biztype", qFilter.toArray());
    }

    private void initEntryEntityControl() {
        // The tab to activate is the selected one or, if none, the first tab.
        TabInfo selectedTabInfo = getTabManager().getSelectedTabInfo();
        if (this.getTabManager().getSelectedTabInfo() == null && CollectionUtils.isNotEmpty(getTabManager().getTabs())) {
            selectedTabInfo = getTabManager().getTabs().get(0);
        }
        // The manager is cached before its metadata is turned into the rebuilt tab control.
        cacheTabManager();
        TabAp tabAp = this.getTabManager().createTabAp(TABAP_KEY);
        this.getView().updateControlMetadata(TABAP_KEY, tabAp.createControl());
        Tab tab = this.getControl(TABAP_KEY);
        if (selectedTabInfo != null) {
            tab.activeTab(selectedTabInfo.getTabKey());
        } else {
            getModel().deleteEntryData("entryentity");
        }
    }

    private void removeTabPage(String tabKey) {
        getTabManager().releaseByKey(tabKey);
        initEntryEntityControl();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult callBackResult = evt.getResult();
        if (evt.getCallBackId().startsWith("deletetabpage")) {
            if (callBackResult == MessageBoxResult.Yes) {
                String tabKey = evt.getCallBackId().substring("deletetabpage".length());
                removeTabPage(tabKey);
            }
        } else if (evt.getCallBackId().equals("switchModelId")) {
            if (callBackResult == MessageBoxResult.Yes) {
                if (validateData()) {
                    // If beforeSave raises its own confirm, control returns here. The switch then
                    // finishes in the "validateSave_1" branch below.
                    if (!beforeSave(1)) {return;}
                    saveWithSwitchModel();
                    this.getPageCache().put("selectModelId", this.getPageCache().get(WILL_SELECT_MODEL_CACHE));
                }
            } else if (callBackResult == MessageBoxResult.No) {
                this.getPageCache().put("selectModelId", this.getPageCache().get(WILL_SELECT_MODEL_CACHE));
                createReportTab();
                getModel().setDataChanged(false);
            }
            TreeView treeView = (TreeView) this.getControl("treeviewap");
            TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView).getTreeNode(this.getView().getPageCache().get("selectModelId"));
            treeView.focusNode(treeNode);
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
            this.getPageCache().remove(WILL_SELECT_MODEL_CACHE);
        } else if (evt.getCallBackId().equals("deleteRow")) {
            if (callBackResult == MessageBoxResult.Yes) {
                EntryGrid entryentity = getControl("entryentity");
                int[] selectRows = entryentity.getSelectRows();
                this.getModel().deleteEntryRows("entryentity", selectRows);
                this.getModel().setDataChanged(true);
            }
        } else if (evt.getCallBackId().startsWith("validateSave")) {
            if (callBackResult == MessageBoxResult.Yes) {
                // "validateSave_0" comes from the OK button. Any other "validateSave" id comes
                // from a model switch, which saves and then refocuses the tree as the Yes path
                // does.
                if (evt.getCallBackId().equals("validateSave_0")) {
                    saveWithExit();
                } else {
                    saveWithSwitchModel();
                    TreeView treeView = (TreeView) this.getControl("treeviewap");
                    TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView).getTreeNode(this.getView().getPageCache().get("selectModelId"));
                    treeView.focusNode(treeNode);
                    treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    this.getPageCache().remove(WILL_SELECT_MODEL_CACHE);
                }
            }
        }
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        if ("setEntry".equals(context.getOpKey())) {
            List<AuthSetDetailBean> resList = (List<AuthSetDetailBean>) context.getData();

            EpbsOperationResult validate = validate(resList);
            if (CollectionUtils.isNotEmpty(resList) && validate.isSuccess()) {
                int row = getModel().createNewEntryRow("entryentity");
                TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
                AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
                String val = resList.stream().map(e -> e.getEntityNumber() + "#" + e.getDimNumber()).collect(Collectors.joining(","));
                getModel().setValue(tabEnum.name().toLowerCase() + "text", resList.stream().map(e -> e.getName()).collect(Collectors.joining(";")), row);
                if (this.getAuthType() == AuthTypeEnum.BIZ) {
                    formatBizTypeRow(row);
                    String authsetvalue = (String) getModel().getValue("authsetvalue", row);
                    // For example, a business column "e#biz" and chosen "e#d1,e#d2" are stored as
                    // "e#biz,e#d1,e#d2".
                    val = authsetvalue.split(",")[0] + "," + val;
                }
                getModel().setValue("group", GlobalIdUtil.genGlobalLongId(), row);
                // New rows start with no permission.
                getModel().setValue("hasperm", "0", row);
                getModel().setValue("authsetvalue", val, row);
                getView().updateView("entryentity");
                getModel().setValue("authbiztype", selectedTabInfo.getName(), row);
                getView().updateView("entryentity");

                getModel().setDataChanged(true);
            }
            return validate;
        }
        return new EpbsOperationResult();
    }

    /**
     * Checks chosen details against the grid's rows. The empty check applies only outside business
     * mode. The Multi_DIM tab needs at least two details. Then come the duplicate/containment,
     * cyclic-reference and shared-dimension checks, with the last two only for more than two
     * details.
     */
    private EpbsOperationResult validate(Collection<AuthSetDetailBean> resList) {
        TabInfo<AuthBizBean> selectedTabInfo = getTabManager().getSelectedTabInfo();
        AuthTypeTabEnum tabEnum = AuthTypeTabEnum.indexofBizAuthId(selectedTabInfo.getData().getAuthbiz());
        // 1. 不为空
        if (this.getAuthType() != AuthTypeEnum.BIZ && CollectionUtils.isEmpty(resList)) {
            if (tabEnum == AuthTypeTabEnum.ADMIN_BIZ) {
                return new EpbsOperationResult(false, ResManager.loadKDString("请选择业务记录数据，然后确定。", "AuthSetFormPlugin_12", "epm-epbs-formplugin", new Object[0]));
            } else {
                return new EpbsOperationResult(false, ResManager.loadKDString("请选择维度数据，然后确定。", "AuthSetFormPlugin_14", "epm-epbs-formplugin", new Object[0]));
            }
        }
        // 多维度组合默认是必须多维度
        if (selectedTabInfo.getData().getAuthbiz() == AuthTypeTabEnum.Multi_DIM.getBizId() && resList.size() < 2) {
            return new EpbsOperationResult(false, ResManager.loadKDString("维度组合必须多选，不可单选或不选。", "AuthSetFormPlugin_13", "epm-epbs-formplugin", new Object[0]));
        }

        // 将维度地址转成整数来做包含判断
        Map<String, Integer> dim2BinaryMap = new LinkedHashMap<>(16);
        int sum = resList.stream().mapToInt(e -> {
            return dim2BinaryMap.computeIfAbsent(e.getEntityNumber() + "#" + e.getDimNumber(), k -> 1 << dim2BinaryMap.size()).intValue();
        }).sum();
        DynamicObjectCollection dys = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        int skip = this.getAuthType() == AuthTypeEnum.BIZ ? 1 : 0;
        // record sum value for check recursive dimensions
        List<Integer> list = new ArrayList<>(10);
        // The stream stops at the first conflicting row, so list holds every row's mask only when
        // no conflict was found.
        Optional<EpbsOperationResult> option = dys.stream().filter(dy -> {
            String val = dy.getString("authsetvalue");

            if (StringUtils.isNotEmpty(val)) {
                int tempsum = Arrays.stream(val.split(",")).skip(skip).mapToInt(a -> {
                    return dim2BinaryMap.computeIfAbsent(a, k -> 1 << dim2BinaryMap.size()).intValue();
                }).sum();
                list.add(tempsum);
                //0是默认行
                if ((tempsum == 0 && sum == 0) || (tempsum > 0 && sum > 0 && ((tempsum & sum) == sum || (tempsum & sum) == tempsum))) {
                    return true;
                }
            }
            return false;
        }).map(e -> {
            return new EpbsOperationResult(false, ResManager.loadKDString("设置的数据存在重复性，不可录入。", "AuthSetFormPlugin_15", "epm-epbs-formplugin", new Object[0]));
        }).findFirst();
        if (option.isPresent()) {
            return option.get();
        }
        // 是否存在循环引用的数据
        if (resList.size() > 2) {
            // Adds up all row masks and tests whether together they cover every chosen bit. For
            // example, chosen A,B,C=7 with rows {A,D}=9 and {B,C,E}=22 gives 31&7=7, which is
            // reported as a cycle.
            boolean recursive = (list.stream().mapToInt(e -> e).sum() & sum) == sum;
            if (recursive) {
                return new EpbsOperationResult(false, ResManager.loadKDString("设置的数据存在循环引用，不可录入。", "AuthSetFormPlugin_17", "epm-epbs-formplugin", new Object[0]));
            }
            //检查两个非递归维度组合是否存在相同的维度
            String[] keys = dim2BinaryMap.keySet().toArray(new String[0]);
            // Keeps each row's overlap with the chosen set when it is non-zero and is not a single
            // bit, since every single bit is a value in the map. For example, chosen A,B,C=7 and a
            // row {A,B,D}=11 overlap in 3, so two chosen dimensions are shared and the entry is
            // rejected.
            List<Integer> collect = list.stream().map(e -> e & sum).filter(e -> e != 0 && !dim2BinaryMap.values().contains(e)).collect(Collectors.toList());
            if (!collect.isEmpty()) {
                return new EpbsOperationResult(false, ResManager.loadKDString("设置的数据同时存在两个维度组合以上相同的数据，不可录入。", "AuthSetFormPlugin_16", "epm-epbs-formplugin", new Object[0]));
            }
        }
        return new EpbsOperationResult();
    }

}
