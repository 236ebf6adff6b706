/*
 * Extends the platform's user direct-assignment permission form so that function permissions are
 * granted per row of the "orglist" entry, whose org_id holds a model id. Clicking a row stores
 * that model id in the page cache and enables the edit buttons only for models listed in the
 * form's dimensionObjIds parameter. The focused row's model id also drives the function-permission
 * tree util and the pruning of the tree. Before "btn_addnode" runs, the checked cloud and EB app
 * nodes are replaced by their children. After a save, a log is written and, if a merge-control
 * node is checked, fixed report permission items are added for the model and user. The page cache
 * key beforeSaveUserOrgsPermItems holds a JSON snapshot of the user's org permission items; it is
 * filled lazily and reset whenever the user changes.
 */
package kd.epm.epbs.formplugin.permission.fun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.log.funperm.FunctionPermLogHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.formplugin.permission.fun.util.EpbsAllFuncPermTreeUtil;

import org.apache.commons.lang.StringUtils;

public class EpbsUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin
    implements RowClickEventListener, BeforeF7SelectListener, CommonPermService {

    /**
     * Shared static logger used by clientCallBack and closedCallBack.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
        EpbsUserDirectAssignPermPlugin.class);

    @Override
    public void initialize() {
        // Registers listeners so that row clicks on orglist reach entryRowClick, tbmain toolbar
        // items reach itemClick, btn_addnode reaches beforeClick, and the user F7 reaches
        // beforeF7Select.
        super.initialize();
        EntryGrid eg = this.getControl("orglist");
        eg.addRowClickListener(this);
        this.addItemClickListeners("tbmain");
        this.addClickListeners("btn_addnode");
        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);

    }

    @Override
    public void initialVariable() {
        super.initialVariable();
        // The tree util is built with the focused orglist row's model id, or -1 when no row has
        // focus.
        allFuncPermTreeUtil =
            new EpbsAllFuncPermTreeUtil(allFuncPermTreeView, permPageCacheUtil.get("FormShowParam_appNum"), "DIM_EPBS_MODEL", getCurSelDimObjId());
    }

    /**
     * Returns org_id of the focused orglist row as a long, or -1 when no row has focus or org_id
     * is empty; a non-numeric org_id makes Long.parseLong throw NumberFormatException.
     */
    private Long getCurSelDimObjId() {
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            //未选择行
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            return Long.parseLong(strDimObjId);
        }
        return -1L;
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 获取事件源, 即控件
        Control control = (Control) evt.getSource();
        // 获取控件标识
        String clickKey = control.getKey();
        if (!"btn_addnode".equals(clickKey)) {
            return;
        }
        Long curSelDimObjId = getCurSelDimObjId();
        // The selected model's source app number decides whether the selection is adjusted; if no
        // epbs_model record matches the id, a KDBizException stops the click.
        DynamicObject modelObj = QueryServiceHelper.queryOne("epbs_model",
            "srcappnum", new QFilter[] {new QFilter("id", "=", curSelDimObjId)});
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpbsUserDirectAssignPermPlugin_1", "epm-epbs-formplugin", new Object[0]));

        }
        String appnum = modelObj.getString("srcappnum");
        AppTypeEnum applicationType = AppTypeEnum.getEnumByAppnum(appnum);
        // For BGMD models the checked nodes are left exactly as the user chose them.
        if(applicationType == AppTypeEnum.BGMD){
            return;
        }

        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();

        String ebAppNodeId = getAppId(AppTypeEnum.EB.getAppNum());
        String cloudNodeId = "";
        boolean containEbEntity = false, containEbAppNode = false, containCloudNode = false;
        // Each selected node is sorted into one class: an id containing "#cloud" after its first
        // character marks a cloud node, and the last one seen is kept. An id equal to the EB app
        // id marks the EB app node, and a node whose parent is the EB app node counts as an EB
        // entity.
        for(Map<String, Object> node:selectedNodes){
            String nodeId = node.get("id").toString();
            if(nodeId.indexOf("#cloud") >0){
                containCloudNode = true;
                cloudNodeId = nodeId;
                continue;
            }
            if(ebAppNodeId.equals(nodeId)){
                containEbAppNode = true;
                continue;
            }
            String parentId = node.get("parentid").toString();
            if(ebAppNodeId.equals(parentId)){
                containEbEntity = true;
            }
        }
        // With the EB app node selected, the app node itself is unchecked, and so are the cloud
        // and root nodes if a cloud node was selected. If no EB entity was chosen, the EB app's
        // children are loaded through the util's overload taking true, and the app node is
        // collapsed. When no cloud node was selected, cloudNodeId is still "" in that event.
        if(containEbAppNode){
            if(containCloudNode){
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                allFuncPermTreeView.uncheckNode("root#FIRST");
            }
            allFuncPermTreeView.uncheckNode(ebAppNodeId);
            if(!containEbEntity){
                //如果没有中间产品实体被选择，则去掉选择后，需要把中间产品的处理实体添加到状态中
                ((EpbsAllFuncPermTreeUtil)allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
                allFuncPermTreeView.collapse(ebAppNodeId);
            }
        }else if(containCloudNode){
            //选择了云节点但未选择中间产品应用节点：取消云节点勾选，展开云节点并默认勾选预算控制，
            //再加载中间产品实体，如果并没有选中中间产品实体，则收起中间产品应用节点
            allFuncPermTreeView.uncheckNode(cloudNodeId);
            allFuncPermTreeView.uncheckNode("root#FIRST");
            // The cloud node's children are loaded and the node is expanded before the BGC app
            // node beneath it is checked.
            allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, "", cloudNodeId));
            allFuncPermTreeView.expand(cloudNodeId);
            List<TreeNode> appNodes=new ArrayList<>(16);
            //选择预算控制为-默认点击的节点
            appNodes.add(new TreeNode(
                cloudNodeId,
                getAppId(AppTypeEnum.BGC.getAppNum()),
                ResManager.loadKDString("预算控制", "EpbsUserDirectAssignPermPlugin_2", "epm-epbs-formplugin", new Object[0])
                , true));
            allFuncPermTreeView.checkNodes(appNodes);
            ((EpbsAllFuncPermTreeUtil)allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, ebAppNodeId), true);
            if(!containEbEntity){
                allFuncPermTreeView.collapse(ebAppNodeId);
            }
            allFuncPermTreeView.collapse(cloudNodeId);
        }
    }

    /**
     * Builds a tree node id as the app's metadata id followed by "#app".
     */
    private String getAppId(String appNum){
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
        return appInfo.getId() + "#app";
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Sets hasRight to true on the user F7 selection form's show parameter.
        beforeF7SelectEvent.getFormShowParameter().setHasRight(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // KEY_MODEL_ID is set only in entryRowClick, so the toolbar handling is skipped until an
        // orglist row has been clicked.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (modelId == null) {
            return;
        }
        DynamicObject user = (DynamicObject)this.getModel().getValue("user");
        // 获取控件标识
        String key = evt.getItemKey();
        // Uses reflection to check whether the base class declares a method named taskCallBack;
        // only when it does not does baritem_save write the operation log and add merge-control
        // permissions here. Any exception in this block, including from addPermByModel, is caught
        // and ignored.
        try {
            Class<?> uDAPClass= Class.forName("kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin");
            Set<String> methods = Arrays.stream(uDAPClass.getDeclaredMethods()).map(md -> md.getName()).collect(Collectors.toSet());
            if ("baritem_save".equals(key) && !methods.contains("taskCallBack")) {
                OperationLogUtil.writeLog(this.getView().getEntityId(), OperationTypeEnum.SAVE, new MultiLangEnumBridge("用户直接授权", "EpbsUserDirectAssignPermPlugin_3", "epm-epbs-formplugin"));
                // 保存之后，添加合并控制的报表权限
                boolean isMergeControl = isMergeControl();
                if (isMergeControl) {
                    // Maps each entity number to the permission item ids to add: two for
                    // bcm_report_list and one for bcm_convertschemelist.
                    Map<String, List<String>> entityPermItemMap = new HashMap<>();
                    entityPermItemMap.put("bcm_report_list", Arrays.asList("4730fc9f000026ae", "47337d0afc53c11c"));
                    entityPermItemMap.put("bcm_convertschemelist", Collections.singletonList("47337d0afc53c11c"));
                    addPermByModel(modelId, entityPermItemMap, user.getString("id"));
                }

            }
        } catch (Exception expt) {
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index carries no row to read, so nothing is cached.
        if (evt.getRow() < 0) {
            return;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("orglist");
        DynamicObject selectDynamicObject = dyc.get(evt.getRow());
        String modelId = selectDynamicObject.getString("org_id");
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        String models = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds");
        // The add, delete and delete_org buttons are enabled only if the model id appears in the
        // comma-separated parameter: with "101,102", model "102" enables them and "103" disables
        // them. The parameter must be present, or split fails on null.
        this.getView().setEnable(Arrays.asList(models.split(",")).contains(modelId), "btn_addnode", "btn_delnode", "delete_org");

        // The snapshot is taken once per selected user; propertyChanged clears it when the user
        // changes.
        if (kd.bos.util.StringUtils.isEmpty(this.getPageCache().get("beforeSaveUserOrgsPermItems"))) {
            setDefaultUserOrgsPermCache();
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        log.info("FunctionPermLogHelper-clientCallBack 异步方法正在执行");
        // The same lazy snapshot is taken after a client callback, in case no row click has filled
        // it.
        if (kd.bos.util.StringUtils.isEmpty(this.getPageCache().get("beforeSaveUserOrgsPermItems"))) {
            setDefaultUserOrgsPermCache();
        }
    }

    /**
     * Serializes the view's current org-to-permission-items map to JSON and stores it under
     * beforeSaveUserOrgsPermItems.
     */
    private void setDefaultUserOrgsPermCache() {
        // 当前用户权限组织及权限项
        Map<String, List<String>> afterSaveMap = FunctionPermLogHelper.getAfterSaveOrgPermItems(this.getView());
        this.getPageCache().put("beforeSaveUserOrgsPermItems", SerializationUtils.toJsonString(afterSaveMap));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("user".equals(e.getProperty().getName())) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            // Save is enabled only when the chosen user differs from the logged-in user; this
            // method never disables it.
            if (user != null && user.getLong("id") != RequestContext.getOrCreate().getCurrUserId()) {
                this.getView().setEnable(true, "baritem_save");
            }
            // The cache is cleared and then refilled, so the snapshot belongs to the newly
            // selected user.
            clearPermCache();
            setDefaultUserOrgsPermCache();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Makes the dim_num and dim_name fields visible on new data.
        this.getView().setVisible(true, "dim_num", "dim_name");
    }

    private void clearPermCache() {
        this.getPageCache().remove("beforeSaveUserOrgsPermItems");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Reacts only to the taskcloseback action with Map return data; a blank taskinfo string
        // ends the handling.
        if (StringUtils.equals(actionId, "taskcloseback") && returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>)returnData;
            String taskInfoStr = (String)result.get("taskinfo");
            if (StringUtils.isBlank(taskInfoStr)) {
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            // Task data is parsed only after the task has ended, and only the msgType
            // "successNotice" leads to the log and the grant.
            if (taskInfo.isTaskEnd()) {
                Map<String, Object> dataMap = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                String dataType = String.valueOf(dataMap.get("msgType"));
                // 保存成功啦
                if (Objects.equals(dataType, "successNotice")) {
                    String modelId = this.getPageCache().get("KEY_MODEL_ID");
                    if (modelId == null) {
                        return;
                    }
                    // A failure while writing the log is logged and does not stop the
                    // merge-control grant that follows.
                    try {
                        // 记录权限保存日志
                        FunctionPermLogHelper.writeUserDirectAssignPermLog(this.getView());
                    } catch (Exception expt) {
                        log.error("FunctionPermLogHelper-itemClick-writeFunPermLog() 执行失败");
                    }
                    boolean isMergeControl = isMergeControl();
                    if (isMergeControl) {
                        Map<String, List<String>> entityPermItemMap = new HashMap<>();
                        entityPermItemMap.put("bcm_report_list", Arrays.asList("4730fc9f000026ae", "47337d0afc53c11c"));
                        entityPermItemMap.put("bcm_convertschemelist", Collections.singletonList("47337d0afc53c11c"));
                        // The grant uses the model from the last clicked row and the user
                        // currently in the user field.
                        addPermByModel(modelId, entityPermItemMap, ((DynamicObject) this.getModel().getValue("user")).getString("id"));
                    }
                }
            }


        }
    }

    /**
     * Scans the checked nodes of tree_allfunctionperm. It returns true as soon as a node's id
     * contains bcm_mergecontrol, or its parent id contains bcm_mergecontrol together with one of
     * the two fixed markers; because && binds tighter than ||, the marker test applies only to the
     * parent-id branch.
     */
    private boolean isMergeControl(){
        boolean isMergeControl = false;
        TreeView treeView = this.getControl("tree_allfunctionperm");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        for (Map<String, Object> map : checkedNodes) {
            if (map.get("id").toString().contains("bcm_mergecontrol") || map.get("parentid").toString().contains("bcm_mergecontrol") && (
                map.get("parentid").toString().contains("/=NAJMRI3LY0") || map.get("parentid").toString().contains("/=NALZ=PRF4B"))) {
                isMergeControl = true;
                break;
            }
        }
        return isMergeControl;
    }

    @Override
    protected TreeView showTreeView(String treeKey, TreeNode tn) {
        if ("tree_allfunctionperm".equals(treeKey)) {
            //非BGMD体系不显示BGRP应用所在的云节点
            String modelAppNum = ModelCacheHelper.getModel(getCurSelDimObjId()).getSrcAppNum();
            if(!AppTypeEnum.BGMD.getAppNum().equals(modelAppNum)){
                tn.deleteChildNode(AppMetadataCache.getAppInfoByNumber(AppTypeEnum.BGRP.getAppNum()).getCloudId() + "#cloud");
            }
        }
        return super.showTreeView(treeKey, tn);
    }

}
