/*
 * Shows a tree of business domains for the current model next to two lists: the domains themselves
 * and the business models of the focused domain. initialize installs filters that limit the domain
 * list to the model and the model list to a "domainId" page-cache value, which refreshBismodellist
 * writes from the tree focus just before refreshing. Creating the page or changing the "model"
 * field first ensures a default domain exists and then rebuilds the tree, and tree clicks swap
 * which list and toolbar buttons are visible. Edit forms are opened with close-callback ids, and
 * deletes go through confirm-callback ids, so those callbacks know which list or tree to reload.
 * Enabling or disabling models runs in one transaction that first initialises data according to
 * each model's type.
 */
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelInitHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.model.bizmodel.er.ModelErResponse;
import kd.epm.epbs.business.model.bizmodel.muitlref.BizModelMuitlRefParam;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务模型列表
 */
public class BizModelManagerListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch, SearchEnterListener {

    /**
     * Key of the left tree; some methods below use the literal "domaintree", which is the same
     * value.
     */
    private static final String DOMAIN_TREE = "domaintree";

    @Override
    public void initialize() {

        super.initialize();
        TreeView treeView = getView().getControl(DOMAIN_TREE);
        treeView.addTreeNodeClickListener(this);

        // 数据过滤监听
        BillList domainlist = getControl("domainlist");

        // Domain rows are limited to the current model and sorted by creation time ascending, the
        // same order the tree uses in initDomainTree.
        domainlist.addSetFilterListener(evt -> {
            evt.addCustomQFilter(new QFilter("model", QCP.equals, this.getModelId()));
            evt.setOrderBy("createtime");
        });

        BillList billList = getControl("bismodellist");
        billList.addSetFilterListener(evt -> {
            // The value is written only by refreshBismodellist from the tree focus; while it is
            // still null no domain filter or ordering is added to the model list.
            String domainId = getView().getPageCache().get("domainId");
            if (domainId != null) {
                evt.addCustomQFilter(new QFilter("businessdomainid", QCP.equals, Long.parseLong(domainId)));
                evt.setOrderBy("createtime desc");
            }
        });

    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // click below branches on the add buttons and the two search-navigation keys.
        this.addClickListeners("multiimageap", "multiadd", "relationimageap", "relationadd",
                "searchnext", "searchbefore", "btn_deldim", "btn_editdim", "btn_adddim");

        BillList domainlist = getControl("domainlist");
        // A domain row's link opens the domain editor only after the permission check on the
        // modelling-manager entity of this model and app passes; otherwise an error notification
        // is shown and nothing opens.
        domainlist.addHyperClickListener(hyperLinkClickEvent -> {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            String appPkId = AppMetadataCache.getAppInfo(getView().getFormShowParameter()
                    .getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(this.getModelId(), appPkId,
                    modelCache.getMetaDataEntity("epbs_modelingmanager"),
                    "4=/D/TPU5I=Q");
            if (!permission) {
                getView().showErrorNotification(ResManager.loadKDString("无“模型管理”的“业务模型修改”权限，请联系管理员。", "BizModelManagerListPlugin_1", "epm-epbs-formplugin"));
                return;
            }
            // The row key is cast to Long and passed as an existing id, so the editor opens in
            // edit mode.
            Object primaryKeyValue = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
            openDomainEdit((Long) primaryKeyValue);
        });

        BillList bismodellist = getControl("bismodellist");
        bismodellist.addHyperClickListener(hyperLinkClickEvent -> {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            String appPkId = AppMetadataCache.getAppInfo(getView().getFormShowParameter()
                    .getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(this.getModelId(), appPkId,
                    modelCache.getMetaDataEntity("epbs_modelingmanager"),
                    "4=/MH2XXX62N");

            if (!permission) {
                getView().showErrorNotification(ResManager.loadKDString("无“模型管理”的“模型编辑”权限，请联系管理员。",
                        "BizModelManagerListPlugin_2", "epm-epbs-formplugin"));
                return;
            }
            Object id = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
            // Only the "type" column is read: "1" opens the multi-dimension model editor and any
            // other value the relation model editor, and the image key becomes the close-callback
            // id that makes closedCallBack refresh the model list. If no row matches the id,
            // nothing opens.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getMetaDataEntity(getView(),
                            "epbs_bizmodel"), "type", new QFilter("id", QCP.equals, id).toArray());

            if (dynamicObject != null) {
                String type = dynamicObject.getString("type");
                if ("1".equals(type)) {
                    showModelEdit(getMetaDataEntity(getView(), "epbs_multibizmodel_edit"), "multiimageap", (Long) id);
                } else {
                    showModelEdit(getMetaDataEntity(getView(), "epbs_relationmodel_edit"), "relationimageap", (Long) id);
                }
            }
        });

        // Pressing Enter in the search box calls search(), which searches the domain tree.
        Search control = getControl("searchap");
        control.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // The order matters: the default model is set first, the default domain is then created
        // for that model id, and only then is the tree built so it already contains that domain.
        super.afterCreateNewData(e);
        // 默认隐藏右侧工具栏
        getView().setVisible(false, "modelflex", "btn_enable", "baritemdel");
        // 显示业务模型列表
        getView().setVisible(true, "domainflex", "btn_adddomain", "btn_adddomain");
        // 默认模型
        setDefaultModel();
        //业务模型的默认场景保存
        saveDefaultDomain();

        initDomainTree();

    }

    // #region 业务模型
    private void saveDefaultDomain() {

        // With no model selected (id 0) no default domain is created.
        if (getModelId() == 0) {
            return;
        }

        // The exists check and the insert both run under this distributed lock, so two pages
        // opening at once cannot both find no default domain and each insert one; finally releases
        // the lock even if the save throws.
        DLock lock = DLock.create("epbs_saveDefaultDomain", ResManager.loadKDString("企业绩效生成默认的业务模型。", "BizModelManagerListPlugin_20", "epm-epbs-formplugin"));
        lock.lock();
        try {
            QFilter qFilter = new QFilter("model", "=", getModelId()).and("number", "=", "Default_Business_Domain");
            String domainEntity = getMetaDataEntity(getView(), "epbs_businessdomain");
            boolean exists = QueryServiceHelper.exists(domainEntity, qFilter.toArray());
            if (!exists) {
                // The id is generated before saving so the same value can be handed to
                // addLackDimData as the owning domain of the new dimension references.
                long id = GlobalIdUtil.genGlobalLongId();
                DynamicObject domain = BusinessDataServiceHelper.newDynamicObject(domainEntity);
                domain.set("id", id);
                domain.set("number", "Default_Business_Domain");
                domain.set("name", ResManager.getLocaleString("默认", "BizModelManagerListPlugin_3", "epm-epbs-formplugin"));
                domain.set("model", getModelId());
                domain.set("creator", UserUtils.getUserId());
                SaveServiceHelper.save(new DynamicObject[]{domain});
                addLackDimData(id);

            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Builds one dimension reference per default dimension that exists in the model, attaching
     * each dimension's default view, then replaces all references of the domain in one
     * transaction. Default types whose dimension numbers are not found in the model are skipped,
     * and if none are found nothing is deleted or saved.
     */
    private void addLackDimData(Long mainId) {


        List<String> numberList = new ArrayList<>();
        List<String> collect = BizModelServiceHelper.defaultDimainDimList;
        List<DynamicObject> dimRefList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(collect)) {
            collect.stream().forEach(c -> {
                String number = DefaultDimensionEnum.getNumberByType(c);
                numberList.add(number);
            });
            if (numberList.size() > 0) {
                DynamicObject[] dimRefs = BusinessDataServiceHelper.load(
                        getMetaDataEntity(getView(), "epbs_dimension"), "id,name,number",
                        new QFilter("model", "=", getModelId()).and(new QFilter("number", "in", numberList))
                                .toArray());
                if (dimRefs != null && dimRefs.length > 0) {
                    // dseq follows load order starting at 1, so three dimensions found get 1, 2
                    // and 3; the aggregation and create types are fixed codes for every reference
                    // made here.
                    for (int i = 0; i < dimRefs.length; i++) {
                        DynamicObject dim = dimRefs[i];
                        Long dimensionId = dim.getLong("id");
                        DynamicObject dimRef = BusinessDataServiceHelper
                                .newDynamicObject(getMetaDataEntity(getView(), "epbs_dimmodelref"));
                        long dimRefId = GlobalIdUtil.genGlobalLongId();
                        dimRef.set("id", dimRefId);
                        dimRef.set("businessdomain", mainId);
                        dimRef.set("dimension", dimensionId);
                        dimRef.set("model", getModelId());
                        dimRef.set("aggoprttype", "3");
                        dimRef.set("createtype", "2");
                        dimRef.set("dseq", i + 1);

                        DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimviews");
                        dimviews.clear();
                        // The model cache supplies each dimension's default view; a missing view
                        // or a view id of 0 leaves dimviews empty.
                        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
                        ViewBean defaultView = modelCache.getDefaultView(dimensionId);
                        if (defaultView != null) {
                            Long viewId = defaultView.getId();
                            if (viewId != 0L) {
                                DynamicObject viewRef = new DynamicObject(dimviews.getDynamicObjectType());
                                viewRef.set("view", viewId);
                                dimviews.add(viewRef);
                            }
                        }
                        dimRefList.add(dimRef);
                    }
                }
            }
        }
        if (dimRefList.size() > 0) {
            // Delete and save share one transaction, so a failed save does not leave the domain
            // without its previous references.
            TXUtils.required(txhandle -> {
                DeleteServiceHelper.delete(getMetaDataEntity(getView(), "epbs_dimmodelref")
                        , new QFilter("businessdomain", QCP.equals, mainId).toArray());
                SaveServiceHelper
                        .save(dimRefList.toArray(new DynamicObject[0]));
            });
        }
    }

    // #endregion


    // #region 业务模型树

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Switching the model repeats the same default-domain and tree steps as
        // afterCreateNewData.
        if ("model".equals(name)) {
            saveDefaultDomain();
            initDomainTree();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView) evt.getSource();
        String treeKey = DOMAIN_TREE;
        // Clicks from any other tree are ignored here.
        if (treeKey.equals(tree.getKey())) {
            refreshList();
        }
    }

    /**
     * Returns the focused tree node id as a long, or 0 when nothing is focused or the id is not
     * numeric, as with the root node "#"; callers such as openDomainEdit treat 0 as no domain
     * selected.
     */
    protected Long getDomainId() {
        TreeView tree = getView().getControl(DOMAIN_TREE);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (focusNodeId == null) {
            return 0L;
        }
        try {
            return Long.parseLong(focusNodeId);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private void refreshList() {
        TreeView treeView = getView().getControl(DOMAIN_TREE);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // "#" is the root node: the root shows the domain list and its add button, while any
        // domain node shows the model list with the enable and delete buttons and reloads it for
        // that domain.
        if ("#".equals(focusNodeId)) {
            // 默认隐藏右侧工具栏
            getView().setVisible(false, "modelflex", "btn_enable", "baritemdel");
            // 显示业务模型列表
            getView().setVisible(true, "domainflex", "btn_adddomain", "btn_adddomain");
            BillList billList = getControl("domainlist");
            billList.clearSelection();
            billList.refresh();
        } else {//设置工具栏
            getView().setVisible(false, "domainflex", "btn_adddomain", "btn_adddomain");
            // 显示模型列表
            getView().setVisible(true, "modelflex", "btn_enable", "baritemdel");
            refreshBismodellist();
        }
    }

    /**
     * The focus read before rebuilding is passed to the tree context so the rebuilt tree can keep
     * the same node in focus; nodeClick on the builder then runs after the nodes are built.
     */
    private void initDomainTree() {
        TreeView treeView = getView().getControl(DOMAIN_TREE);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        long modelId = getModelId();

        if (!(modelId == 0)) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            DynamicTreeContext context = new DynamicTreeContext(
                    getMetaDataEntity(getView(), "epbs_businessdomain"));
            context.setSelectFields("id,number,name");
            context.setOrderby("createtime");
            context.setRootName(ResManager.loadKDString("业务模型", "BizModelManagerListPlugin_4", "epm-epbs-formplugin"));
            context.setqFilters(qFilter.toArray());
            context.setFocusTreeId(focusNodeId);
            context.setClickFirstChild(true);

            AbstractTreeBuilder<?> treeBuilder = new NoParentDynamicTreeBuilder(context).buildTree(treeView);
            // 树节点选中
            treeBuilder.nodeClick();
        } else {
            // With no model the tree is emptied, the domain-list layout restored and its rows
            // cleared, and updateView pushes the cleared list to the client.
            treeView.deleteAllNodes();
            // 默认隐藏右侧工具栏
            getView().setVisible(false, "modelflex", "btn_enable", "baritemdel");
            // 显示业务模型列表
            getView().setVisible(true, "domainflex", "btn_adddomain", "btn_adddomain");
            BillList billList = getControl("domainlist");
            billList.clearData();
            getView().updateView("domainlist");
        }
    }

    // #endregion

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control sourceControl = (Control) evt.getSource();
        String key = sourceControl.getKey();
        // Add buttons open an editor with no id, so it starts in add mode; the clicked key becomes
        // the close-callback id checked in closedCallBack.
        if ("multiimageap".equals(key) || "multiadd".equals(key)) {
            showModelEdit(getMetaDataEntity(getView(), "epbs_multibizmodel_edit"), key, null);
        } else if ("relationimageap".equals(key) || "relationadd".equals(key)) {
            showModelEdit(getMetaDataEntity(getView(), "epbs_relationmodel_edit"), key, null);
        } else if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            TreeView treeView = getView().getControl("domaintree");
            this.leftSearchNext(treeView, key);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        // Item keys without a case here are left to the superclass handling.
        switch (key) {
            case "btn_enable":
                this.setStatus(true);
                break;
            case "btn_disable":
                this.setStatus(false);
                break;
            case "baritemdel":
                this.actionDeleteBizModel();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        formOperate.getOperateKey();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result is treated like success, so operations that return no result still trigger
        // the follow-up actions.
        if (operationResult == null || operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if ("adddomain".equals(operateKey)) {
                openDomainEdit(null);
            } else if ("editdomain".equals(operateKey)) {
                openDomainEdit(getDomainId());
            } else if ("deldomain".equals(operateKey)) {
                TreeView treeView = getView().getControl("domaintree");
                Map<String, Object> focusNodeData = treeView.getTreeState().getFocusNode();
                // Deleting needs a non-empty focused node other than the root; the node id travels
                // as the confirm dialog's custom value, so confirmCallBack deletes that domain
                // even if the focus changes while the dialog is open.
                if (focusNodeData != null && !Objects.equals(focusNodeData.get("id"), "#") && focusNodeData.size() > 0) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deldomain", this);
                    getView().showConfirm(
                            String.format(ResManager.loadKDString("确认要删除“%s”业务模型吗？", "BizModelManagerListPlugin_17", "epm-epbs-formplugin"),
                                    focusNodeData.get("text")),
                            "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, String.valueOf(focusNodeData.get("id")));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择要删除的业务模型。", "BizModelManagerListPlugin_18", "epm-epbs-formplugin"));
                }
            } else if ("refresh".equals(operateKey)) {
                initDomainTree();
            }
        }
    }

    /**
     * A null id opens the domain editor in add mode, 0 shows a selection tip, and any other id
     * opens it in edit mode. The model check runs after the parameter is built but before anything
     * is shown, so nothing opens while no model is selected.
     */
    private void openDomainEdit(Long domainId) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getMetaDataEntity(getView(), "epbs_bizdomain_edit"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "editdomain"));
        formShowParameter.setCustomParam("model", this.getModelId());
        if (getModelId() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BizModelManagerListPlugin_5", "epm-epbs-formplugin"));
            return;
        }
        if (domainId != null) {
            if (domainId == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要编辑的业务模型。", "BizModelManagerListPlugin_19", "epm-epbs-formplugin"));
                return;
            }
            final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(domainId,getMetaDataEntity(getView(), "epbs_businessdomain"), "number");
            Boolean flagDefault = false;
            // flagDefault tells the editor whether it is editing the domain created by
            // saveDefaultDomain, identified by its fixed number.
            if (dynamicObject != null && "Default_Business_Domain".equals(dynamicObject.getString("number"))) {
                flagDefault = true;
            }
            // The page id joins this page id, the form id and the domain id, so each domain gets
            // its own page id.
            formShowParameter.setPageId(getView().getPageId() + formShowParameter.getFormId() + domainId);
            formShowParameter.setCustomParam("id", domainId);
            formShowParameter.setCustomParam("flagDefault", flagDefault);
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            // Add mode also uses the "editdomain" close callback, so closing either kind of editor
            // rebuilds the tree.
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();

        // Domain changes rebuild the tree, while closing a model editor only reloads the model
        // list.
        if ("deldomain".equals(actionId) || "editdomain".equals(actionId)) {
            initDomainTree();
        }
        if ("multiimageap".equals(actionId) || "multiadd".equals(actionId)
                || "relationimageap".equals(actionId) || "relationadd".equals(actionId)) {
            this.refreshBismodellist();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer deletes; the custom value is the domain id string set in
        // afterDoOperation.
        if ("deldomain".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                    getMetaDataEntity(getView(), "epbs_businessdomain"),
                    new Object[]{Long.parseLong(customVaule)}, OperateOption.create());

            // On success the tree is rebuilt so the deleted node disappears; on failure the
            // operation messages are shown instead.
            if (operationResult.isSuccess()) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizModelManagerListPlugin_6", "epm-epbs-formplugin"));
                initDomainTree();
            } else {
                OperationResultUtil.showOperationResult(this.getView(), operationResult);
            }
        } else if ("baritemdel".equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            actionDeleteBizModelResult();
        }
    }

    /**
     * Deletes the rows selected in the model list at the moment the user confirms; the success
     * count is the number of selected ids, not a number read from the result.
     */
    private void actionDeleteBizModelResult() {
        BillList billList = getView().getControl("bismodellist");
        Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();

        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                getMetaDataEntity(getView(), "epbs_bizmodel"), ids, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(
                    String.format(ResManager.loadKDString("成功删除%s条数据。", "BizModelManagerListPlugin_7", "epm-epbs-formplugin"), ids.length));
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
        // The list is reloaded whether the delete succeeded or not.
        this.refreshBismodellist();
    }

    /**
     * Passes the model and the focused domain id (0 at the root) to the editor; an id gives edit
     * mode with a page id per model, no id gives add mode.
     */
    private void showModelEdit(String formId, String key, Long id) {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setCustomParam("businessdomainid", this.getDomainId());
        if (id != null) {
            formShowParameter.setPageId(getView().getPageId() + formId + id);
            formShowParameter.setCustomParam("id", id);
            formShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            formShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        getView().showForm(formShowParameter);

    }

    // #region 状态设置
    private void setStatus(boolean status) {
        // A null result means no row was selected and a tip has already been shown, so nothing
        // changes.
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择具体行。", "BizModelManagerListPlugin_8", "epm-epbs-formplugin"));
        if (tempObjs != null) {
            // All rows are handled in one transaction: enabling a type "1" model initialises its
            // base data, marks its unsynced dimension references as synced and runs the
            // multi-reference enable; enabling any other type runs the relation init; disabling
            // only changes the flag.
            TXUtils.required(txhandle -> {
                for (DynamicObject tempObj : tempObjs) {
                    String type = tempObj.getString("type");
                    if("1".equals(type)) {
                        if (status) {
                            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                            long id = tempObj.getLong("id");
                            BizModelInitHelper.initOLAPBase(id, modelCache);
                            // Ids of this model's dimension references still flagged "0" for
                            // issync, gathered into a set so each id appears once.
                            Object[] idArray = QueryServiceHelper.query(getMetaDataEntity(getView(),
                                            "epbs_dimmodelref"), "id",
                                    new QFilter("bizmodel.id", QCP.equals, id)
                                            .and(new QFilter("issync",
                                                    QCP.equals, "0"))
                                            .toArray())
                                    .stream()
                                    .map(c -> c.getLong("id"))
                                    .collect(Collectors.toSet()).toArray();
                            MainEntityType dataEntityType = MetadataServiceHelper
                                    .getDataEntityType(getMetaDataEntity(getView(), "epbs_dimmodelref"));
                            // The loaded references are flipped to "1" and saved so a later enable
                            // does not pick them up again.
                            DynamicObject[] refTempObjs = BusinessDataServiceHelper.load(idArray, dataEntityType);
                            if (refTempObjs != null) {
                                for (DynamicObject refTempObj : refTempObjs) {
                                    refTempObj.set("issync", "1");
                                }
                                SaveServiceHelper.save(refTempObjs);
                            }


                            BizModelMuitlRefParam params = new BizModelMuitlRefParam();
                            // The parameter object is filled from the model cache for this model
                            // before it is passed to the enable call.
                            BizModelServiceHelper.creteBizModelMuitlRefParam(modelCache, id, params);

                            BizModelServiceHelper.executeBizModelMuitlEnable(getModelId(), id, params);
                        }
                    }else {
                        if (status) {
                            ModelErResponse modelErResponse = BizModelErInitHelper.initErBase(tempObj.getLong("id"), getModelId(), getMetaDataEntity(getView(), "epbs_relationmodelentity"));
                            if (modelErResponse.getErrorMsg() != null) {
                                getView().showTipNotification(String.format(modelErResponse.getErrorMsg().loadKDString(), modelErResponse
                                        .getErrorNumbers()));
                                // On a relation-init error the transaction is marked for rollback
                                // and the lambda returns, so the save, log entries, success
                                // message and cache invalidation below are skipped for every
                                // selected row, not just the failing one.
                                txhandle.markRollback();
                                return;
                            }
                        }

                    }
                    // The enable flag is stored as the string "1" or "0".
                    tempObj.set("enable", status ? "1" : "0");
                }
                try {
                    SaveServiceHelper.save(tempObjs);
                } catch (Exception e) {
                    throw e;
                }
                // Locale.ENGLISH keeps the lower-casing independent of the server's default
                // locale.
                String appNum = ModelCacheHelper.getModel(getModelId()).getSrcAppNum()
                        .toLowerCase(Locale.ENGLISH);
                // One log entry is written per row, carrying that row's number, before the success
                // message is shown.
                if (status) {
                    for (DynamicObject tempObj : tempObjs) {
                        OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                                OperationTypeEnum.ENABLE,
                                OperationMsgUtil.getEnableSucWithNumber(tempObj.getString("number")));
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BizModelManagerListPlugin_11", "epm-epbs-formplugin"));
                } else {
                    for (DynamicObject tempObj : tempObjs) {
                        OperationLogUtil.writeLog(appNum, getView().getEntityId(),
                                OperationTypeEnum.DISABLE,
                                OperationMsgUtil.getDisableSucWithNumber(tempObj.getString("number")));
                    }

                    getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "BizModelManagerListPlugin_14", "epm-epbs-formplugin"));
                }
                // The model cache is invalidated after the saves so later cache reads pick up the
                // new enable state.
                EpbsModelCacheHelper.invalidateModelKeyById(getModelId());
            });

            // The list reload runs after the transaction call, including when it returned early
            // with a rollback.
            this.refreshBismodellist();

        }
    }

    /**
     * Returns the full objects for the selected model rows, loaded with the list's entity type, or
     * null when nothing is selected; an empty message suppresses the tip.
     */
    public DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg) {

        BillList billList = (BillList) getView().getControl("bismodellist");
        if (billList.getSelectedRows().size() == 0) {
            if (StringUtils.isNotEmpty(noSelectedMsg)) {
                getView().showTipNotification(noSelectedMsg);
            }
            return null;
        }
        return BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType());
    }

    /**
     * Only asks for confirmation; the delete itself runs in actionDeleteBizModelResult through the
     * "baritemdel" confirm callback.
     */
    private void actionDeleteBizModel() {

        BillList billList = getControl("bismodellist");
        Object[] selectedIds = billList.getSelectedRows().getPrimaryKeyValues();
        if (selectedIds == null || selectedIds.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "BizModelManagerListPlugin_15", "epm-epbs-formplugin"));
            return;
        }
        getView().showConfirm(String.format(ResManager.loadKDString("当前选中”%s”条记录，删除模型的同时会删除其引用的所有维度信息，是否继续删除？",
                "BizModelManagerListPlugin_16", "epm-epbs-formplugin"), selectedIds.length),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("baritemdel", this));
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

        TreeView treeView = getView().getControl("domaintree");
        String text = searchEnterEvent.getText();
        // The search text is handed to leftSearch on the domain tree, while the previous and next
        // buttons in click step through matches with leftSearchNext.
        this.leftSearch(treeView, text);
    }

    /**
     * The focus id is stored in the page cache before anything else so the model-list filter in
     * initialize reads it when the list refreshes; at the root the cache is still updated but the
     * list is not reloaded.
     */
    public void refreshBismodellist() {

        TreeView treeView = getView().getControl(DOMAIN_TREE);
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        BillList billList = getControl("bismodellist");
        getView().getPageCache().put("domainId", focusNodeId);
        if ("#".equals(focusNodeId)) {
            return;
        }
        billList.clearSelection();
        billList.refresh();
    }
    // #endregion
}
