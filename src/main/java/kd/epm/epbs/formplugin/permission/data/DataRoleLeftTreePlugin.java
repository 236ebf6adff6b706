/*
 * Drives the left tree of a data-role permission page. It loads nodes filtered by the role and
 * lets users add, edit, delete and reorder them. It also embeds a right-hand authorization form
 * chosen by the clicked node's application. Add and edit open modal "epbs_auth_model" dialogs
 * whose returned TreeNode is merged in closedCallBack, while delete and move run through
 * TreeChangneHelper. The page cache is shared state: it holds the right form id, its page id under
 * "pageIdList", the focused node id and data, and a "DATA_CHANGED" flag set after structural
 * changes.
 */
package kd.epm.epbs.formplugin.permission.data;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.util.AuthSetUtils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeChangneHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 业务维度树
 * 1、树节点新增、删除、上移下移
 * 2、界面跳转
  */
public class DataRoleLeftTreePlugin extends AbstractBasePlugIn implements DataRoleLeftTreeListener, InetPluginProviderService<Map<String, Object>, DynamicObjectCollection> {


    /**
     * Registers this plugin as the tree's click listener so node selections reach treeNodeClick.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.getTreeView().addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
         // These five keys must match the case labels in click; a key not registered here never
         // reaches that method.
         this.addClickListeners(new String[]{"btn_addnew","btn_edit", "btn_delete","btn_moveup","btn_movedown"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()){
            case "btn_delete":{
                // Passing true makes deleteNode look for existing permission records and ask for
                // confirmation first; confirmCallBack calls it again with false once the user
                // presses OK.
                deleteNode(true);
            }break;
            case "btn_addnew":{
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("epbs_auth_model");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "btn_addnew" is read back in closedCallBack to merge the dialog's
                // returned node into the tree.
                formShowParameter.setCloseCallBack(new CloseCallBack(this,"btn_addnew"));
                this.getView().showForm(formShowParameter);
            }break;
            case "btn_edit":{
                openEditPage();
            }break;
            case "btn_moveup":
            case "btn_movedown":{
                // The equals test yields true for move up and false for move down; after the tree
                // refreshes, rightAuthFlexChange re-syncs the cached focus data and the panel
                // visibility.
                new TreeChangneHelper(getTreeView()).addAfterRefreshOp(n->rightAuthFlexChange(n,getPageCache(),getView()))
                        .move("btn_moveup".equals(control.getKey()));
            }
            break;
            default: break;
        }
    }

    /**
     * Reports the focused node as root when it carries no data object, the same test
     * rightAuthFlexChange uses to hide the right panels.
     */
    private boolean isRootNode(){
        TreeNode focusNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        boolean isRoot =  focusNode.getData() == null;
        return isRoot;
    }

    private void deleteNode(boolean validate){
        new TreeChangneHelper(getTreeView())
                .addBeforeOp((delNode,parentNode)->{
                    if(validate && hasDataAuth(delNode)) {
                        String entityNumberName = getTreeEntityDisplayName();
                        // Both placeholders receive the same entity display name, so a node whose
                        // entity is displayed as "Department" puts that word in both places.
                        String confirmMessage = String.format(ResManager.loadKDString("该%1$s已经添加数据权限记录，如果删除%2$s，将清除已有的数据权限记录，请确认。",
                                "DataRoleLeftTreePlugin_2", "epm-epbs-formplugin",	new Object[0]),
                                entityNumberName,
                                entityNumberName
                                );
                        this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("btn_delete", this));
                        return false;
                    }
                    return true;
                })
                .addAftereOp((delNode,parentnode)->{
                    Map<String, Object> data = new HashMap<>();
                    IContext<Map<String, Object>> context = (IContext) new EpbsContext("deleteNode", data);

                    // isOnlyRoot tells the right form whether the root has no children left once
                    // the node is gone.
                    data.put("isOnlyRoot", CollectionUtils.isEmpty(AbstractTreeBuilder.getRootWithCache(getTreeView()).getChildren()));

                    data.put("leftTreeBizModelId",parentnode.getId());
                    data.put("deleteLeftTreeBizModelId",delNode.getId());
                    // The message goes to the form id cached under DATA_ROLE_RIGHTAUTH_FORM, so it
                    // must be sent before that entry is removed below.
                    sendMessage(getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey()),context);
                    String pageId = this.getPageCache().get("pageIdList");
                    // Closes the embedded right page by the page id cached in treeNodeClick, then
                    // pushes the close action to the client.
                    IFormView view = this.getView().getViewNoPlugin(pageId);
                    view.close();
                    this.getView().sendFormAction(view);
                    // Dropping the cached form id makes the next node click open a fresh right
                    // form instead of messaging the closed one.
                    this.getPageCache().remove(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey());
                    //删除节点后，重新加载客户端对应的页面-更新缓存对应的数据
                    this.getView().getPageCache().put("DATA_CHANGED", "1");
                    return parentnode;
                })
                .delete();
    }

    /**
     * Caches the focused node's data, or an empty string for a data-less node, plus its id. The
     * two right-side panels are shown only when the node has data.
     */
    private static void rightAuthFlexChange(TreeNode focusTreeNode,IPageCache iPageCache,IFormView iFormView){
        Object data = focusTreeNode.getData();
        iPageCache.put("focusNodeData", data == null ? "" : data.toString());
        iFormView.setVisible(data != null, new String[] {"flexpanelap5", "flexpanelap8"});
        iPageCache.put("focusNodeId",focusTreeNode.getId());
    }


    private void openEditPage(){
        FormShowParameter editFormShowParameter = new FormShowParameter();
        editFormShowParameter.setFormId("epbs_auth_model");
        editFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        editFormShowParameter.setCloseCallBack(new CloseCallBack(this,"btn_edit"));
        // For a model node the focused id is itself the model id. For any other node the parent id
        // is the model id and the node's own id is the business model id.
        if(isModelNode()){
            editFormShowParameter.setCustomParam("modelId",getTreeView().getTreeState().getFocusNodeId());
        }else{
            Map<String, Object> focusNode = getTreeView().getTreeState().getFocusNode();
            editFormShowParameter.setCustomParam("modelId", focusNode.get("parentid"));
            editFormShowParameter.setCustomParam("businessModelId", focusNode.get("id"));
        }
        this.getView().showForm(editFormShowParameter);
    }

    private boolean isModelNode(){
        TreeNode focusNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        return "epbs_model".equals(focusNode.getData());
    }


    /**
     * Node "0" is the root (see getRootId) and yields the literal "NULL". Any other node's data
     * pair gives an entity number, whose metadata display name is returned in the current locale.
     */
    private String getTreeEntityDisplayName(){
        TreeNode focusNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        if(!"0".equals(focusNode.getId())){
            String entityNumber = DataRoleUtils.genTreeNodeData(focusNode).p2;
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            return dataEntityType.getDisplayName().getLocaleValue();
        }
        return "NULL";
    }

    /**
     * 是否有数据权限设置记录
     */
    private boolean hasDataAuth(TreeNode node){
        // Builds the permtree id list from the subtree walked by iterate, using the first element
        // of each node's data pair as the id.
        List<Long> permTreeIds = new ArrayList<>(10);
        if(node.getData() != null) {
            //筛选所有的具体数据ID
            node.iterate(10,e->{
                if(node.getData() != null){
                    permTreeIds.add(IDUtils.toLong(DataRoleUtils.genTreeNodeData(e).p1));
                }
            });
        }
        // True when any epbs_dataperm_assign row has its permtree in the collected ids.
        return QueryServiceHelper.exists("epbs_dataperm_assign", new QFilter("permtree", "in",permTreeIds).toArray());
    }


    @Override
    public TreeView getTreeView() {
        return this.getView().getControl("treeviewap");
    }

    @Override
    public String getRootId() {
        return "0";
    }

    @Override
    public QFilter[] filters() {
        // Limits the tree's rows to the role resolved by getRoleId.
        return new QFilter("role", "=", getRoleId()).toArray();
    }

    private long getRoleId() {
        // The "roleId" custom parameter wins. When it is absent or 0, the cached "roleId" is used,
        // so a parameter of 0 with a cached "123" gives 123.
        long roleId = this.getView().getFormShowParameter().getCustomParam("roleId") == null ? 0L : (Long)this.getView().getFormShowParameter().getCustomParam("roleId");
        if (roleId == 0L) {
            return IDUtils.toLong(this.getView().getPageCache().get("roleId"));
        } else {
            return roleId;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        // A click on root "0" is cancelled, so no right form opens for it.
        if ("0".equals(nodeId))
        {
            evt.setCancel(true);
            return;
        }
        treeNodeClick(nodeId);
    }

    private void treeNodeClick(String nodeId) {
        //2.数据封装
        TreeNode focusTreeNode = DataRoleUtils.getFocusTreeNode(getTreeView());
        Pair<String,String> pair=DataRoleUtils.genTreeNodeData(focusTreeNode);
        Long bizModelId = IDUtils.toLong(nodeId);
        String entityNumber=pair.p2;
        String appNum=null;
        // The model id is resolved from the cached root down to the focused node.
        long modelId = DataRoleUtils.getEpbsModelId(AbstractTreeBuilder.getRootWithCache(getTreeView()),focusTreeNode);
        Map<String,Object> param=new HashMap<>();
        param.put("KEY_MODEL_ID",modelId);
        param.put("leftTreeBizModelId",bizModelId);
        param.put("leftTreeEntityNumber",entityNumber);

        //3.树结构获取属于那个应用下面可以根据模型来寻源
        if("epbs_model".equals(entityNumber)){
            appNum=  ModelCacheHelper.getModel(NumberUtils.toLong(nodeId)).getSrcAppNum();
        }else {
           MainEntityType datasEntityType= MetadataServiceHelper.getDataEntityType(entityNumber);
            appNum=datasEntityType.getAppId();
        }
        //4.通过配置文件返回界面数据
        String formId=ConfigurationContext.INSTANCE.loadProp(appNum, AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM);
        // When the configured form is already embedded (same id as cached), it is reused by
        // sending a "treeNodeClick" message with the new parameters. Otherwise it opens inside
        // splitpanelap1, and its form id and page id are cached for later messages and for closing
        // on delete.
        if (StringUtils.equals(formId, getPageCache().get(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey()))) {
            sendMessage(formId, (IContext) new EpbsContext("treeNodeClick", param));
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setCustomParams(param);
            formShowParameter.setFormId(formId);
            formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
            formShowParameter.setCustomParam("leftTreeEntityNumber", entityNumber);
            formShowParameter.getOpenStyle().setTargetKey("splitpanelap1");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(),formShowParameter.getFormId()));
            getPageCache().put(AppConfigPropEnum.DATA_ROLE_RIGHTAUTH_FORM.getKey(),formShowParameter.getFormId());
            getPageCache().put("pageIdList",formShowParameter.getPageId());
            this.getView().showForm(formShowParameter);
        }
        // The clicked id is cached on both paths.
        this.getPageCache().put("focusNodeId",nodeId);
    }



    @Override
    public void afterCreateNewData(EventObject e){
        //1.编辑的回显
        super.afterCreateNewData(e);

        // Builds the tree first, then the tab dropdown cache for the role from getRoleId.
        initLeftTree();

       // 2.创建页签下拉框Map缓存
        DataRoleUtils.createModelTabManagerCache(getRoleId(), this.getPageCache());
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Cancel leaves the tree unchanged for both the edit and delete callbacks.
        if (MessageBoxResult.Cancel.getValue() == result.getValue())
        {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "btn_edit":{
                openEditPage();
            }break;
            case "btn_delete":{
                // Validation is off here, so the records check and the confirm are skipped and the
                // delete runs.
                deleteNode(false);
            }break;
            default:
                break;
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId=closedCallBackEvent.getActionId();
        // A dialog closed without return data does nothing.
        if(("btn_addnew".equals(actionId) || "btn_edit".equals(actionId))
                && closedCallBackEvent.getReturnData()!=null){
            TreeNode resNode= (TreeNode) closedCallBackEvent.getReturnData();
            switch (actionId) {
                case "btn_addnew":{
                    List<TreeNode> addList=new ArrayList<>(10);
                    new TreeChangneHelper(getTreeView())
                            .addAfterRefreshOp(n->rightAuthFlexChange(n,getPageCache(),getView()))
                            .mergeNode(resNode,null,(insertNode,parentNode)->{
                                // mergeNode calls back for each node it inserts. If the list is
                                // still empty afterwards, the node already existed and a duplicate
                                // error is shown.
                                addList.add(insertNode);
                                // Newly inserted model nodes get a copy of the default auth set
                                // keyed by their id.
                                if(insertNode.getData() !=null && insertNode.getData().toString().contains("epbs_model")){
                                    AuthSetUtils.copyDefaultAuthSet2Model(IDUtils.toLong(insertNode.getId()));
                                }
                            });
                    if(addList.isEmpty()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("新增节点已经存在，不能重复添加。", "DataRoleLeftTreePlugin_1", "epm-epbs-formplugin", new Object[0]));
                        break;
                    }
                    this.getView().getPageCache().put("DATA_CHANGED", "1");
                }
                break;
                case "btn_edit":{
                    // The focused id before the merge is the model being edited; it is compared
                    // with the merged node's id to detect a model change.
                    String originalModelId = getTreeView().getTreeState().getFocusNodeId();
                    new TreeChangneHelper(getTreeView())
                            .addAfterRefreshOp(n->rightAuthFlexChange(n,getPageCache(),getView()))
                            .mergeNode(resNode,null,(insertNode,parentNode)->{
                                // No business ids are passed, so only the model comparison
                                // applies. When the original and new model ids differ, the old
                                // node is removed under the parent.
                                removeHistoryData(null,null,parentNode,originalModelId,insertNode.getId());
                                AuthSetUtils.copyDefaultAuthSet2Model(IDUtils.toLong(insertNode.getId()));
                                this.getView().getPageCache().put("DATA_CHANGED", "1");
                            });
                }
                break;
                default:
                    break;
            }
        }


    }

    /**
     * Removes the replaced child when ids differ, testing business model ids first and model ids
     * second; empty or equal originals leave the tree unchanged. For example, original "100" and
     * new "200" delete child "100".
     */
    private void removeHistoryData(String originalBusinessModelId,
                                   String businessModelId,
                                   TreeNode rootWithCache,
                                   String originalModelId,
                                   String modelId){
        if(StringUtils.isNotEmpty(originalBusinessModelId) && !originalBusinessModelId.equals(businessModelId)){
            rootWithCache.deleteChildNode(originalBusinessModelId);
            deleteAuthData();
        }else if(StringUtils.isNotEmpty(originalModelId) && !originalModelId.equals(modelId)){
            rootWithCache.deleteChildNode(originalModelId);
            deleteAuthData();
        }
    }

    private void deleteAuthData(){
    }
}
