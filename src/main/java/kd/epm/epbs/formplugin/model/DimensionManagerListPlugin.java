/*
 * Runs a dimension management page with three linked panes: a dimension tree, a tree of view
 * groups and views for the focused dimension, and a member area that shows either an editable
 * member grid for a view or an embedded list for a view group. Focus flows downward. initDimTree
 * focuses a dimension and raises its node click, treeNodeClick then calls initViewTree for the
 * dimension tree, and a click on the view tree calls refreshList to load members. Toolbar and
 * button handlers open add, edit, import and property forms or ask for delete confirmation, and
 * confirmCallBack and closedCallBack then run the operation or rebuild the affected tree. Custom
 * params such as bizModelId, bizModelIdOrBusId and enable switch the page between modes, and
 * shared state lives in the trees' focus, two page-cache keys and the iconVisible flag.
 */
package kd.epm.epbs.formplugin.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.member.MemberDao;
import kd.epm.epbs.business.model.member.MemberDaoFactory;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.model.DayEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MonthEnum;
import kd.epm.epbs.common.enums.model.PeriodYearEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDimBean;
import kd.epm.epbs.common.model.bean.DimManagerMemberTree;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.DimTypeCache;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicObjectTreeNode;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OperationResultUtil;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.importplugin.DimMemImportBasePlugin;

import org.elasticsearch.common.Strings;
import org.jetbrains.annotations.NotNull;

public class DimensionManagerListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener, LeftTreeSearch, HyperLinkClickListener, TreeNodeQueryListener {

    protected static final String VIEW_TREE = "viewtree";

    protected static final String DIM_TREE = "dimtree";

    /**
     * Control key of the tree entry grid that shows view members; the same key is also the entry
     * name used for row reads and writes through the model.
     */
    protected static final String MEMBER_TREE = "treeentryentity";

    protected static final String MEMBER_ENTITY = "entryentity";
    /**
     * Read by initViewTree and initDimTree when they build their trees, so setIconVisible only
     * affects trees built after it is called.
     */
    boolean iconVisible = false;

    /**
     * Page-cache key set to "1" only while a dimension search runs; initMemberTree checks it and
     * skips selecting a member row while it is set.
     */
    protected static final String IS_SEARCH = "issearch";

    /**
     * Page-cache key holding the id of the view whose members were last loaded, so a reload of the
     * same view can keep the selected row.
     */
    private static final String MEMBERTREE_VIEW = "membertree_view";
    /**
     * Both the view tree and the dimension tree report clicks to this plugin, and treeNodeClick
     * tells them apart by control key.
     */
    @Override
    public void initialize() {
        super.initialize();

        this.getView().addCustomControls(new String[]{"entryentity"});

        TreeView treeView = (TreeView) this.getView().getControl(VIEW_TREE);
        treeView.addTreeNodeClickListener(this);

        TreeView dimTreeView = (TreeView) this.getView().getControl(DIM_TREE);
        dimTreeView.addTreeNodeClickListener(this);
    }

    /**
     * Wires buttons, both toolbars, the two search boxes and the member grid's hyperlink, cell
     * click and lazy child loading to this plugin's handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btn_addviewgp", "btn_addview", "btn_editview",
                "btn_delview", "btn_adddim", "btn_editdim", "btn_deldim", "searchbefore", "searchnext");
        addItemClickListeners("operationtoor","toolbarap");

        Search searchap = this.getView().getControl("searchap");
        // Enter in the dimension search box searches the dimension tree; the flag is put before
        // leftSearch and removed after it, so any member reload that the search triggers does not
        // move the grid selection.
        searchap.addEnterListener(evt -> {
            String text = evt.getText().trim();
            TreeView dimTv = (TreeView)this.getView().getControl(DIM_TREE);
            this.getView().getPageCache().put(IS_SEARCH,"1");
            this.leftSearch(dimTv, text);
            this.getView().getPageCache().remove(IS_SEARCH);
        });

        Search searchMember = this.getView().getControl("searchmember");
        // Enter in the member search box reloads the member area only when the focused view-tree
        // node is a view group; for a plain view nothing is reloaded.
        searchMember.addEnterListener(evt -> {
            TreeView treeView = (TreeView) this.getView().getControl(VIEW_TREE);
            Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
            if (focusNodeData != null && Objects.equals(focusNodeData.get("isgroup"), true)) {
                this.refreshList();
            }
        });

        // The grid raises queryTreeNodeChildren when a collapsed node is expanded, which loads
        // that node's direct children on demand.
        TreeEntryGrid entryGrid = this.getView().getControl(MEMBER_TREE);
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
        entryGrid.addTreeNodeQueryListener(this);
    }

    /**
     * Fills the header and builds the dimension tree when the page opens. With a bizModelId param
     * the business model and its model are loaded, the model field is locked and the bizmodel
     * field shown; without it a default model is chosen. The dimension tree is built only when a
     * model id results.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getView().setVisible(false, "bizmodel");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Object bizModelId = formShowParameter.getCustomParam("bizModelId");
        if (bizModelId != null) {
            // Loads the business model with only its model field, which is then copied into the
            // model field so both header values agree.
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, this.getMetaDataEntity(this.getView(), "epbs_bizmodel"), "model");
            this.getModel().setValue("model", bizModel.get("model"));
            this.getModel().setValue("bizmodel", bizModel);
            this.getView().setVisible(true, "bizmodel");
            //删除按钮去掉
            this.getView().setVisible(false, "btn_deldim");
            this.getView().setEnable(false, "model");
        } else {
            //设置默认体系
            this.setDefaultModel();
        }
        long modelId = this.getModelId();
        if (!IDUtils.isNull(modelId)) {
            // An optional focusNodeId param picks which dimension gets focus first; any value is
            // turned into a string to match tree node ids.
            Object focusNodeIdObj = this.getView().getFormShowParameter().getCustomParam("focusNodeId");
            String focusNodeId = null;
            if (focusNodeIdObj != null) {
                focusNodeId = String.valueOf(focusNodeIdObj);
            }
            this.initDimTree(focusNodeId);
        }
        String enable = (String) formShowParameter.getCustomParam("enable");
        // enable equal to "1" opens the page read-only by hiding every button that adds, edits or
        // deletes dimensions, views or view groups.
        if ("1".equals(enable)) {
            this.getView().setVisible(false, "btn_adddim", "btn_editdim",
                    "btn_deldim", "btn_addviewgp", "btn_addview",
                    "btn_editview", "btn_delview");
        }
    }

    /**
     * Returns the focused view-tree node id as a Long. A missing focus, a null id or a non-numeric
     * id all fall into the catch and yield 0, which callers treat as no view selected.
     */
    protected Long getViewId() {
        TreeView tree = (TreeView)this.getView().getControl(VIEW_TREE);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        try{
            return Long.parseLong(focusNodeId);
        }catch (Exception e){
            return 0L;
        }

    }

    /**
     * Returns the focused dimension id, or 0 when there is no focus or the focus is the "#" root
     * placeholder; any other non-numeric id throws.
     */
    protected Long getDimensionId() {
        TreeView tree = (TreeView)this.getView().getControl(DIM_TREE);
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        if (focusNodeId == null || "#".equals(focusNodeId)) {
            return 0L;
        }
        return Long.parseLong(focusNodeId);
    }

    /**
     * Same as getDimensionId but turns 0 into a business exception with a "please select a
     * dimension" message, which itemClick and closedCallBack show as a tip.
     */
    private Long getDimensionIdWithCheck() {
        Long dimensionId = this.getDimensionId();
        if (dimensionId == 0L) {
            throw new KDBizException(ResManager.loadKDString("请选择维度", "DimensionManagerListPlugin_14", "epm-epbs-formplugin"));
        }
        return dimensionId;
    }

    /**
     * Prefers the bizmodel header field. If it is empty while the page was opened with a non-zero
     * bizModelId param, the model was not found, so it throws; otherwise 0 means the page is not
     * tied to a business model.
     */
    protected long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        if (bizModel != null) {
            return bizModel.getLong("id");
        }
        Object bizModelIdParam = this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelIdParam != null && !Objects.equals(bizModelIdParam, 0L)) {
            throw new KDBizException(ResManager.loadKDString("模型不存在，可能已被删除，请重新打开页面。", "DimensionManagerListPlugin_1", "epm-epbs-formplugin"));
        }
        return 0L;
    }

    /**
     * Rebuilds the view tree for the focused dimension and refreshes dependent UI. The query
     * filter starts with the dimension, then narrows to the business model (or its referenced
     * model) plus type "1" rows, and, when the cube already holds the dimension, to the view
     * groups of the views the model uses. After building, it clicks a node, shows or hides the
     * view panel by dimension type and sets button visibility.
     */
    private void initViewTree(String focusNodeId) {

        TreeView treeView = (TreeView) this.getView().getControl("viewtree");

        //没有传递要高亮的节点，就按原有默认的来处理
        if (focusNodeId == null || "0".equals(focusNodeId)) {
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object type = formShowParameter.getCustomParam("type");
        Long dimensionId = this.getDimensionId();
        // With no dimension focused the else branch empties the view tree and refreshList then
        // finds no focused view, so no members load.
        if (dimensionId != 0) {
            QFilter qFilter = new QFilter("dimension", "=", dimensionId);
            long bizModelId = this.getBizModelId();

            //2代表引用，取引用模型id
            if (!ObjectUtils.isEmpty(type) && "2".equals(type)) {
                Object refBizModelId = formShowParameter.getCustomParam("refBizModelId");
                // The referenced model id replaces the current one only when both are present; a
                // zero bizModelId keeps the filter off entirely.
                if (!ObjectUtils.isEmpty(refBizModelId) && bizModelId != 0) {
                    bizModelId = Long.parseLong(refBizModelId.toString());
                }
            }

            if (bizModelId != 0) {
                // Example: bizModelId 42 gives dimension = d AND (bizmodel = 42 OR type = "1"), so
                // rows of type "1" stay visible across business models.
                qFilter.and(new QFilter("bizmodel", "=", bizModelId).or("type", "=", "1"));
            }

            //立方中已存在该维度时，只显示模型所用视图所在的视图组
            Boolean existDimension = checkExistDimView();
            if (existDimension){
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
                Long bizModelIdParam = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
                if (bizModelIdParam != null && bizModelIdParam != 0) {
                    // Each view id in the model's dimension entry is mapped to its group id. The
                    // added filter keeps nodes whose parent is one of those groups or whose id is
                    // one, i.e. the groups themselves and the views beneath them.
                    BizModelDimBean bizModelDimBean = modelCache.getBizModelById(bizModelIdParam).getDimMap().get(this.getDimensionId());
                    if (bizModelDimBean != null){
                        List<Long> viewIds = bizModelDimBean.getViewIds();
                        Set<Long> groupIdList = Sets.newHashSetWithExpectedSize(viewIds.size());
                        Set<Long> parentIdList = Sets.newHashSetWithExpectedSize(viewIds.size());
                        for (Long viewId : viewIds) {
                            Long gbId = modelCache.getViewById(viewId).getGroupId();
                            groupIdList.add(gbId);
                            parentIdList.add(gbId);
                        }
                        qFilter.and(new QFilter("parent", "in", groupIdList).or("id","in",parentIdList));
                    }
                }
            }
            // Nodes carry id, number, name, parent and isgroup; isgroup is what the click, delete
            // and refresh handlers read to tell groups from views. The tree is ordered by creation
            // time and may have several roots.
            DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_struct_view"));
            context.setSelectFields("id,number,name,parent,isgroup");
            context.setOrderby("createtime");
            context.setqFilters(qFilter.toArray());
            context.setFocusTreeId(focusNodeId);
            // When the requested focus id is absent, the builder is told to pick a first child
            // instead.
            context.setClickFirstChild(true);
            context.setMultiRoot(true);
            AbstractTreeBuilder<?> treeBuilder = new SimpleDynamicTreeBuilder(context).buildTree(treeView);

            if (iconVisible){
                if (treeBuilder != null && treeBuilder.getRoot() != null) {
                    SetFolderIcon(treeBuilder.getRoot());
                }
            }

            // nodeClick on the built tree lets the focused view drive the member area without a
            // user click.
            if (treeBuilder != null) {
                treeBuilder.nodeClick();
            }

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
            SplitContainer splitContainer = this.getControl("splitcontainer_inside");
            // The left panel of the inner split container holds the view tree; it is hidden when
            // the dimension's type does not show views.
            splitContainer.hidePanel(SplitDirection.left, !dimType.isShowView());

            Object bizModelIdOrBusId = this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
            if (bizModelIdOrBusId != null) {
                // Pages opened with bizModelIdOrBusId get a 240 minimum width on the split
                // sub-container.
                splitContainer.setSubContainerMinWidth(240);
            }
            DimTypeEnum dimTypeEnum = DimTypeEnum.getDimType(dimType.getType());
            if (dimTypeEnum != null) {
                // Period dimensions never allow adding view groups, and the property definition
                // button appears only for types with custom properties; an unknown type leaves
                // both as they were.
                this.getView().setVisible(DimTypeEnum.Period != dimTypeEnum, "btn_addviewgp");
                this.getView().setVisible(dimTypeEnum.isHasCustomProperty(), "propertydefined");
            }
        } else {
            //清空数据
            TreeView viewTree = this.getView().getControl("viewtree");
            viewTree.deleteAllNodes();
            this.refreshList();
        }
        // Runs in both branches, so the button rules for the bizModelIdOrBusId mode are applied
        // last and override those above.
        jumpSetAddViewGpVisible(dimensionId);
    }

    /**
     * Only for pages opened with bizModelIdOrBusId. The add-group button is first shown, then
     * hidden again for Period dimensions and for dimensions the cube already contains; the
     * property button follows the dimension type.
     */
    private void jumpSetAddViewGpVisible(Long dimensionId){
        Object bizModelIdOrBusId = this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
        if (bizModelIdOrBusId != null) {
            this.getView().setVisible(true, "btn_addviewgp");
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            DimTypeBean dimType = modelCache.getDimTypeByDimensionId(dimensionId);
            DimTypeEnum dimTypeEnum = DimTypeEnum.getDimType(dimType.getType());
            if (dimTypeEnum != null) {
                this.getView().setVisible(DimTypeEnum.Period != dimTypeEnum, "btn_addviewgp");
                this.getView().setVisible(dimTypeEnum.isHasCustomProperty(), "propertydefined");
            }
            Boolean existDimension = checkExistDimView();
            if (existDimension){
                this.getView().setVisible(false, "btn_addviewgp");
            }
        }
    }

    /**
     * Returns true only when a non-zero bizModelId param is present, both the focused dimension
     * and that business model are in the model cache, and the OLAP service reports the dimension
     * number in the business model's cube; every other case returns false.
     */
    private Boolean checkExistDimView(){
        //判断立方中是否已存在该维度
        Boolean existDimension = false;
        Long bizModelIdParam = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
        if (bizModelIdParam != null && bizModelIdParam != 0) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            DimensionBean dimensionBean = modelCache.getDimensionById(this.getDimensionId());
            BizModelBean bizModelBean = modelCache.getBizModelById(bizModelIdParam);
            if (bizModelBean != null && dimensionBean != null){
                existDimension = OlapServiceHelper.isExistDimension(bizModelBean.getCube(), this.getModelId(), dimensionBean.getNumber());
            }
        }
        return existDimension;
    }

    /**
     * Rebuilds the dimension tree and focuses one node. Node text gets the short number appended,
     * icons are set when enabled, and the focus falls back to the first child, then the root, when
     * the wanted node is missing. Expanding and clicking that node passes focus on to the view
     * tree through treeNodeClick.
     */
    private void initDimTree(String focusNodeId){

        TreeView treeView = (TreeView) this.getView().getControl("dimtree");

        //没有传递要高亮的节点，就按原有默认的来处理
        if (focusNodeId == null || "0".equals(focusNodeId)){
            focusNodeId = treeView.getTreeState().getFocusNodeId();
        }

        // A dimensionId param limits the tree to that single dimension; see getDimTreeContext.
        Object dimensionId = this.getView().getFormShowParameter().getCustomParam("dimensionId");
        DynamicTreeContext context = getDimTreeContext(dimensionId, focusNodeId);
        // Dimensions are listed flat under one root, since this builder does not use parent links.
        AbstractTreeBuilder<?> treeBuilder = new NoParentDynamicTreeBuilder(context).buildTree(treeView);

        TreeNode root = treeBuilder.getRoot();
        // A placeholder root ("#" or "0") is hidden and re-added alone after clearing, so only the
        // built root and its children remain in the control.
        if (root.getId().equals("#") || root.getId().equals("0")) {
            treeView.setRootVisible(false);
            treeView.deleteAllNodes();
            treeView.addNode(root);
        }
        if(root!=null){
            List<TreeNode> children = root.getChildren();
            if(CollectionUtils.isNotEmpty(children)){
                for (int i=0;i<children.size();i++){
                    TreeNode treeNode = children.get(i);
                    Map map=(Map)treeNode.getData();
                    // Example: a node "Account" with shortnumber "ACC" is shown as "Account(ACC)".
                    // Every child's data must carry shortnumber, which both tree contexts select.
                    String shortnumber=map.get("shortnumber").toString();
                    String text = treeNode.getText();
                    treeNode.setText(text+"("+shortnumber+")");
                }
                if(iconVisible){
                    SetIcon(children);
                }
            }
        }
        // focusNodeId may still be null here when the tree had no prior focus, in which case the
        // fallback below decides.
        TreeNode focusNode = root.getTreeNode(focusNodeId);

        if (focusNode == null) {
            List<TreeNode> children = root.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                focusNode = children.get(0);
            } else {
                focusNode = root;
            }
        }

        treeView.focusNode(focusNode);
        treeView.expand(focusNode.getId());
        // Clicking the node makes treeNodeClick run for the dimension tree, which loads that
        // dimension's views.
        treeView.treeNodeClick(focusNode.getParentid(), focusNode.getId());
    }

    /**
     * Sets an icon class on each dimension node from its dimension type number. Two queries map
     * dimension id to type id and type id to number; each node first gets the custom icon, then
     * keeps it unless its type number is in the table. Any exception inside is caught and ignored,
     * leaving icons as already set.
     */
    private  void  SetIcon( List<TreeNode> nodes){
        try{
            Map<String,String> dic=new HashMap<>();
            dic.put("InternalCompany","kdfont kdfont-gongyingshang5");
            dic.put("Entity","kdfont kdfont-bumen2");
            dic.put("Period","kdfont kdfont-rili");//期间
            dic.put("Account","kdfont kdfont-jiliangdanwei");//科目
            dic.put("Currency","kdfont kdfont-qian15");//币种
            dic.put("Year","kdfont kdfont-daijiesuan");//年度
            dic.put("Process","kdfont kdfont-liuliang2");//流程
            dic.put("DataType","kdfont kdfont-kecheng");//数据类型
            dic.put("EntityList","kdfont kdfont-weiduzhitianchong2");
            dic.put("Version","kdfont kdfont-zhideng2");//版本
            dic.put("Scenario","kdfont kdfont-kecheng");//场景
            String custom="kdfont kdfont-zidingyi";//自定义维度

            // Node ids must be numeric here, since each is parsed to a Long for the query.
            List<Long> ids = nodes.stream().map(x -> Long.parseLong(x.getId())).collect(Collectors.toList());

            DynamicObjectCollection types = QueryServiceHelper.query(this.getMetaDataEntity(this.getView(), "epbs_dimension"), "id, dtypeid", new QFilter[]{new QFilter("id", "in", ids)});
            Map<Long, Long> dimId2TypeIdMap = new HashMap<>();
            types.forEach(x->{
               dimId2TypeIdMap.put(x.getLong("id"), x.getLong("dtypeid"));
            });
            List<Long> typeIds = types.stream().map(x->x.getLong("dtypeid")).collect(Collectors.toList());

            // Second lookup turns type ids into type numbers, which are the keys of the icon table
            // above.
            DynamicObjectCollection typeId2Number = QueryServiceHelper.query("epbs_dimtype", "id, number", new QFilter[]{new QFilter("id", "in", typeIds)});
            Map<Long, String> typeId2NumberMap = new HashMap<>();
            typeId2Number.forEach(x->{
               String s =  typeId2NumberMap.put(x.getLong("id"), x.getString("number"));
            });
            nodes.forEach(item->{
                // Set before any check, so nodes with no id, no type or an unknown type number all
                // end up with the custom icon.
                item.setIcon(custom);
                if(Strings.isNullOrEmpty(item.getId())){
                    return;
                }
                if(!dimId2TypeIdMap.containsKey(Long.parseLong(item.getId()))){
                    return;
                }
                Long typeId = dimId2TypeIdMap.get(Long.parseLong(item.getId()));

                if(!typeId2NumberMap.containsKey(typeId)){
                    return;
                }

                String type = typeId2NumberMap.get(typeId);
                if (!Strings.isNullOrEmpty(type)){
                    item.setIcon(dic.getOrDefault(type,custom));
                }

            });

        }catch (Exception ex){
        }

    }

    /**
     * Sets folder and leaf icons on the root, its direct children and their children only; deeper
     * levels are not touched.
     */
    private void SetFolderIcon(TreeNode root){
        if (root==null){
            return ;
        }
        List<TreeNode> nodes= root.getChildren();
        if(nodes==null||nodes.isEmpty()){
            return ;
        }
        Map<String,String> dic=new HashMap<>();
        dic.put("folder","kdfont kdfont-wenjianjia2");//文件夹
        dic.put("leaf","kdfont kdfont-jichuziliao4");//纸张
        root.setIcon(dic.get("folder"));

        nodes.forEach(item->{
            // A child counts as a folder when it is not a leaf or when its parent id is "0", so
            // top-level nodes show a folder even when empty; their own children always get the
            // leaf icon, whatever they are.
            if(!item.isLeaf()||"0".equals(item.getParentid())){
                item.setIcon(dic.get("folder"));
                List<TreeNode> children= item.getChildren();
                if(children!=null&&!children.isEmpty()){
                    children.forEach(nc->{
                        nc.setIcon(dic.get("leaf"));
                    });
                }
                return;
            }
            item.setIcon(dic.get("leaf"));
        });
    }

    /**
     * Chooses the data source for the dimension tree. With a non-zero bizModelIdOrBusId it reads
     * dimensions referenced by that business model from epbs_dimmodelref and aliases the joined
     * fields, so nodes carry the same keys as the direct query. Otherwise it reads epbs_dimension
     * for one dimension or the whole model. Both sort by dseq and include shortnumber and refname,
     * which initDimTree and the delete confirmation read.
     */
    @NotNull
    private DynamicTreeContext getDimTreeContext(Object dimensionId, String focusNodeId) {
        //模型管理-维度引用使用的字段不一样
        Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
        if (bizModelId != null && bizModelId != 0) {
            DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"));
            context.setSelectFields("dimension.id as id,dimension.number as number,dimension.name as name," +
                    "dimension.issysdimension as issysdimension,dimension.shortnumber as shortnumber,dimension.name as refname");
            QFilter qFilter = new QFilter("bizmodel.id", "=", bizModelId);
            context.setOrderby("dseq");
            context.setqFilters(qFilter.toArray());
            context.setFocusTreeId(focusNodeId);
            return context;
        }

        QFilter qFilter;
        // A dimensionId param wins over the model filter, so only that dimension is listed.
        if (dimensionId != null) {
            qFilter = new QFilter("id", "=", dimensionId);
        } else {
            qFilter = new QFilter("model", "=", this.getModelId());
        }
        DynamicTreeContext context = new DynamicTreeContext(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
        context.setSelectFields("id,number,name,issysdimension,shortnumber,name as refname");
        context.setOrderby("dseq");
        context.setqFilters(qFilter.toArray());
        context.setFocusTreeId(focusNodeId);
        return context;
    }

    /**
     * Routes button clicks by control key. View and dimension deletes only ask for confirmation
     * here; the delete itself runs in confirmCallBack, which gets the id back as the custom value
     * string.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_addviewgp".equals(key)) {
            Map<String, Object> params = new HashMap<>(16);
            // isGroup true tells showAddViewForm to open the view form captioned as a view group.
            params.put("isGroup", true);
            this.showAddViewForm(params, key, (Object)null);
        } else if ("btn_addview".equals(key)) {
            Map<String, Object> params = new HashMap<>(16);
            TreeView treeView = (TreeView) this.getView().getControl("viewtree");
            // The new view's parent is the focused group, or the group of the focused view; with
            // nothing focused no parent is passed.
            Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
            if (focusNodeData != null) {
                if (Objects.equals(focusNodeData.get("isgroup"), true)) {
                    params.put("parent", getViewId());
                } else {
                    EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
                    ViewBean viewBean = modelCache.getViewById(this.getViewId());
                    if (viewBean != null) {
                        params.put("parent", viewBean.getGroupId());
                    }
                }
            }
            this.showAddViewForm(params, key, (Object)null);
        } else if ("btn_editview".equals(key)) {
            // Editing uses the focused view id; showAddViewForm passes null params, and the other
            // overload creates the map.
            this.showAddViewForm((Map)null, key, this.getViewId());
        } else if (key.equals("btn_delview")) {
            Long viewId = getViewId();
            if (Objects.equals(viewId, 0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DimensionManagerListPlugin_2", "epm-epbs-formplugin"));
                return;
            }
            TreeView treeView = (TreeView) this.getView().getControl("viewtree");
            Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
            // With no focus data, or when the node is a plain view, the confirmation warns that
            // its members are deleted too; only a focused group gets the named group message.
            if (focusNodeData == null || !Objects.equals(focusNodeData.get("isgroup"), true)) {
                // 非视图组的情况
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delview", this);
                this.getView().showConfirm(ResManager.loadKDString("删除该视图的同时会删除其包含的所有视图成员，是否继续删除？", "DimensionManagerListPlugin_16","epm-epbs-formplugin"),
                        "",
                        MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete,
                        confirmCallBacks,
                        null,
                        String.valueOf(viewId));
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delview", this);
            // Reads the focus node from the tree state again, because the group message needs the
            // node's text, not the node data.
            focusNodeData = treeView.getTreeState().getFocusNode();
            if(focusNodeData!=null)
            {
                this.getView().showConfirm(String.format(ResManager.loadKDString("确认要删除“%s”视图组吗？",
                        "DimensionManagerListPlugin_15","epm-epbs-formplugin"),focusNodeData.get("text")),"",MessageBoxOptions.YesNo,
                        ConfirmTypes.Delete,confirmCallBacks,null,String.valueOf(viewId));
            }
        } else if ("btn_adddim".equals(key)) {
            // A model must be chosen first; the dimension form receives it as the model param.
            if (this.getModelId() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DimensionManagerListPlugin_3", "epm-epbs-formplugin"));
                return;
            }
            Map<String, Object> params = new HashMap<>(16);
            params.put("model", this.getModelId());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_dimension_form"));
            showParameter.setCustomParams(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, key));
            showParameter.setStatus(OperationStatus.ADDNEW);
            Object bizModelIdOrBusId = this.getView().getFormShowParameter().getCustomParam("bizModelIdOrBusId");
            if (bizModelIdOrBusId != null){
                // In the reference mode the form gets the list of dimension types still usable. It
                // takes every type of the model's source app, removes the types already referenced
                // by the business model or business domain, then removes and re-appends the
                // excluded list. Example: all [Entity, Account, Period], referenced [Entity],
                // excluded [Period] gives [Account, Period], so excluded types always appear once,
                // at the end.
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(this.getMetaDataEntity(this.getView(), "epbs_dimmodelref"), "dimension.dtypeid.type", new QFilter("bizmodel.id", "=", bizModelIdOrBusId).or("businessdomain.id", "=", bizModelIdOrBusId).toArray());
                List<String> hasDimType = Lists.newArrayListWithExpectedSize(16);
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
                DimTypeCache dimTypeCache = DimTypeCacheHelper.get();
                List<DimTypeBean> dimTypeByAppList = dimTypeCache.getDimTypeByApp(modelCache.getModel().getSrcAppNum());
                List<String> allDimType = dimTypeByAppList.stream().map(DimTypeBean::getType).collect(Collectors.toList());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    hasDimType.add(dynamicObject.getString("dimension.dtypeid.type"));
                }
                allDimType.removeAll(hasDimType);
                allDimType.removeAll(BizModelServiceHelper.excludeDimList);
                allDimType.addAll(BizModelServiceHelper.excludeDimList);
                showParameter.setCustomParam("dimTypeList", SerializationUtils.toJsonString(allDimType));
            }

            // Passed on so the dimension form knows which business model opened it.
            Long bizModelId = (Long)this.getView().getFormShowParameter().getCustomParam("bizModelId");
            if (bizModelId != null && bizModelId != 0) {
                showParameter.setCustomParam("bizModelId", bizModelId);
            }
            this.getView().showForm(showParameter);
        } else if ("btn_editdim".equals(key)) {
            if (this.getModelId() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DimensionManagerListPlugin_3", "epm-epbs-formplugin"));
                return;
            }
            // Throws when no dimension is focused; click is not wrapped, so the exception is not
            // turned into a tip here.
            Long id = this.getDimensionIdWithCheck();
            String name = "";
            // The name is only for the caption; a missing row leaves the caption with an empty
            // name.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getMetaDataEntity(this.getView(), "epbs_dimension"), "name", (new QFilter("id", "=", id)).toArray());
            if (dynamicObject != null) {
                name = dynamicObject.getString("name");
            }
            BaseShowParameter param = new BaseShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId(this.getMetaDataEntity(this.getView(), "epbs_dimension"));
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
            param.setCloseCallBack(new CloseCallBack(this, key));
            param.setCaption(String.format(ResManager.loadKDString("%s维度", "DimensionManagerListPlugin_4", "epm-epbs-formplugin"), name));
            this.getView().showForm(param);
        } else if ("btn_deldim".equals(key)) {
            // The dimension id goes into the confirmation as its custom value, and the message
            // names the node's refname.
            Long focusNodeId = this.getDimensionId();
            if (Objects.equals(focusNodeId, 0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的数据。", "DimensionManagerListPlugin_2", "epm-epbs-formplugin"));
                return;
            }
            TreeView treeView = (TreeView) this.getView().getControl("dimtree");
            Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);


            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_deldim", this);
            this.getView().showConfirm(String.format(String.format(ResManager.loadKDString("删除维度”%s”时会将该维度下的视图组、视图、成员全部删除，是否继续删除？",
                            "DimensionManagerListPlugin_5", "epm-epbs-formplugin"), focusNodeData.get("refname"))), "", MessageBoxOptions.YesNo, ConfirmTypes.Delete,
                    confirmCallBacks, null, String.valueOf(focusNodeId));

        } else if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            // Both buttons step through the hits of the last dimension search in the given
            // direction.
            TreeView treeView = (TreeView) this.getView().getControl("dimtree");
            this.leftSearchNext(treeView, key);
        }
    }

    /**
     * Runs the delete operation for a view or view group. The view tree is rebuilt only on
     * success, and failures are shown through the operation result helper.
     */
    private void deleteView(Long viewId) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                this.getMetaDataEntity(this.getView(), "epbs_struct_view"), new Object[]{viewId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_6", "epm-epbs-formplugin"));
            this.initViewTree(null);
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
    }

    /**
     * Runs the delete operation for a dimension. The dimension tree is rebuilt whether or not it
     * succeeded, so focus moves back to a valid node.
     */
    private void deleteDim(Long dimId) {
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                this.getMetaDataEntity(this.getView(), "epbs_dimension"), new Object[]{dimId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_6", "epm-epbs-formplugin"));
        }else{
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
        this.initDimTree(null);
    }

    /**
     * Dimension type of the focused dimension from the model cache; throws when no dimension is
     * focused.
     */
    protected DimTypeBean getDimType() {
        Long dimensionId = this.getDimensionIdWithCheck();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        return modelCache.getDimTypeByDimensionId(dimensionId);
    }

    /**
     * Deletes a member through the member tree entity of the focused dimension's type and reloads
     * the member area on success.
     */
    private void deleteMember(Long memberId) {
        DimTypeBean dimType = this.getDimType();
        String memberTreemodel = dimType.getMemberTreemodel();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", memberTreemodel, new Object[]{memberId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerListPlugin_6", "epm-epbs-formplugin"));
            this.refreshList();
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
    }

    /**
     * Acts only on Yes. The callback id picks the delete, and the custom value set when the
     * confirmation was shown is parsed back into the id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("btn_delview".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String viewId = evt.getCustomVaule();
            this.deleteView(Long.parseLong(viewId));
        } else if ("btn_deldim".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customVaule = evt.getCustomVaule();
            this.deleteDim(Long.parseLong(customVaule));
        } else if ("member_del".equals(evt.getCallBackId()) && MessageBoxResult.Yes.equals(evt.getResult())) {
            String customVaule = evt.getCustomVaule();
            this.deleteMember(Long.parseLong(customVaule));
        }
    }

    /**
     * Opens the view form modally with a close callback under the button key. A non-null pkId
     * opens it in edit mode; otherwise it opens in add mode with the current business model id.
     * params must not be null because isGroup is read from it.
     */
    protected void showAddViewForm(Map<String, Object> params, String key, String viewEntity, Object pkId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(viewEntity);
        billShowParameter.setCustomParams(params);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        if (pkId != null) {
            billShowParameter.setPkId(this.getViewId());
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setStatus(OperationStatus.ADDNEW);
            billShowParameter.setCustomParam("bizModelId", this.getBizModelId());
        }
        // Only the add-group button sets isGroup, so only that path gets the view group caption.
        if (Objects.equals(params.get("isGroup"), true)) {
            billShowParameter.setCaption(ResManager.loadKDString("维度视图组", "DimensionManagerListPlugin_19", "epm-epbs-formplugin"));
        }
        this.getView().showForm(billShowParameter);
    }

    /**
     * Adds model and dimension to the params, creating the map when null, then opens the period
     * view form for Period dimensions and the struct view form for all others. Throws when no
     * dimension is focused.
     */
    protected void showAddViewForm(Map<String, Object> params, String key, Object pkId) {
        if (params == null) {
            params = new HashMap<>(16);
        }
        params.put("model", this.getModelId());
        params.put("dimension", this.getDimensionIdWithCheck());
        DimTypeBean dimType = getDimType();
        if (DimTypeEnum.Period.getValue().equals(dimType.getType())) {
            this.showAddViewForm(params, key, this.getMetaDataEntity(this.getView(), "epbs_period_view"), pkId);
        } else {
            this.showAddViewForm(params, key, this.getMetaDataEntity(this.getView(), "epbs_struct_view"), pkId);
        }
    }

    /**
     * Routes toolbar items. Member actions throw a business exception when no member row or
     * dimension is selected; the catch shows its message as a tip instead of an error.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        try {
            if ("member_add".equals(itemKey)) {
                this.memberAdd();
            } else if ("member_del".equals(itemKey)) {
                this.memberDel();
            } else if ("member_enable".equals(itemKey) || "member_disable".equals(itemKey)) {
                this.memberEnable(itemKey);
            } else if ("member_move_up".equals(itemKey) || "member_move_down".equals(itemKey)) {
                this.memberMove(itemKey);
            } else if ("propertydefined".equals(itemKey)) {
                this.propertyDefined();
            } else if ("btn_refresh".equals(itemKey)) {
                this.initDimTree(null);
            } else if ("member_import".equals(itemKey)) {
                this.memberImport();
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Opens the import form modally with model, dimension and view ids, attaches the
     * dimension-member import plugin to it, and reloads members when it closes through the
     * member_import callback.
     */
    protected void memberImport() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimensionId());
        showParameter.setCustomParam("viewId", this.getViewId());
        // The form config is set explicitly, alongside the custom plugin added below.
        final FormConfig formConfig = FormMetadataCache.getFormConfig(this.getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.setFormConfig(formConfig);
        final String pluginClassName = DimMemImportBasePlugin.class.getName();
        if (StringUtils.isNotEmpty(pluginClassName)) {
            showParameter.addCustPlugin(pluginClassName);
            final CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "member_import");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the custom property list of the focused dimension in a new main tab, passing model,
     * dimension and business model ids.
     */
    protected void propertyDefined() {
        ListShowParameter listShowParameter = new ListShowParameter();
        long modelId = this.getModelId();
        Long dimensionId = this.getDimensionIdWithCheck();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
        String metaDataEntity = this.getMetaDataEntity(this.getView(), "epbs_propertydefined");
        // Page id joins this page id, the entity and the dimension id, so each dimension gets its
        // own tab page id.
        listShowParameter.setPageId(this.getView().getPageId() + metaDataEntity + dimensionId);
        listShowParameter.setCustomParam("model", modelId);
        listShowParameter.setCustomParam("dimension", dimensionId);
        listShowParameter.setCustomParam("bizModel", getBizModelId());
        listShowParameter.setBillFormId(this.getMetaDataEntity(this.getView(), metaDataEntity));
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setCaption(String.format(ResManager.loadKDString("%s维度自定义属性列表", "DimensionManagerListPlugin_17", "epm-epbs-formplugin"), dimensionBean.getNameString()));
        this.getView().showForm(listShowParameter);

    }

    /**
     * Asks before deleting the selected member; the text says its descendants go too, and
     * confirmCallBack calls deleteMember with the id.
     */
    protected void memberDel() {
        Long memberId = this.getMemberId();
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("member_del", this);
        this.getView().showConfirm(ResManager.loadKDString("确认删除当前成员及其所有下级成员？", "DimensionManagerListPlugin_7", "epm-epbs-formplugin"),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks, null, String.valueOf(memberId));
    }

    /**
     * Moves the selected member up or down through the move_up or move_down operation of the
     * member tree entity, reloading only on success.
     */
    protected void memberMove(String itemKey) {
        Long memberId = this.getMemberId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
        OperationResult operationResult = OperationServiceHelper.executeOperate("member_move_up".equals(itemKey) ? "move_up" : "move_down",
                memberTreemodel, new Object[]{memberId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.refreshList();
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
    }

    /**
     * Enables or disables the selected member; the item key picks both the operation and the
     * success message.
     */
    protected void memberEnable(String itemKey) {
        Long memberId = this.getMemberId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        String memberTreeModel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
        OperationResult operationResult = OperationServiceHelper.executeOperate("member_enable".equals(itemKey) ? "enable" : "disable",
                memberTreeModel, new Object[]{memberId}, OperateOption.create());

        if (operationResult.isSuccess()) {
            if ("member_enable".equals(itemKey)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "DimensionManagerListPlugin_8", "epm-epbs-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "DimensionManagerListPlugin_9", "epm-epbs-formplugin"));
            }

            this.refreshList();
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
    }

    /**
     * Adds a child under the selected member. It does nothing when no view is focused or a view
     * group is focused. The addnew operation runs first on the selected member, and the form opens
     * only if that succeeds.
     */
    protected void memberAdd() {
        TreeView treeView = (TreeView) this.getView().getControl(VIEW_TREE);
        Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
        if (focusNodeData == null || Objects.equals(focusNodeData.get("isgroup"), true)) {
            return;
        }
        Long memberId = this.getMemberId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(this.getDimensionIdWithCheck());
        String memberTreeFrom = dimTypeBean.getMemberTreeFrom();
        OperationResult operationResult = OperationServiceHelper.executeOperate("addnew", dimTypeBean.getMemberTreemodel(), new Object[]{memberId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            Map<String, Object> params = new HashMap<>(16);
            FormShowParameter formShowParameter;
            // Year dimensions use a plain modal form; all other types open a bill form in a new
            // tab.
            if (DimTypeEnum.Year.getValue().equals(dimTypeBean.getType())) {
                formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            } else {
                formShowParameter = new BillShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            }
            // The form gets model, dimension, view, parent and business model ids; closing it
            // reloads the member area through member_add.
            params.put("modelId", this.getModelId());
            params.put("dimensionId", this.getDimensionId());
            params.put("viewId", this.getViewId());
            params.put("parent", memberId);
            params.put("bizModelId", this.getBizModelId());
            formShowParameter.setFormId(memberTreeFrom);
            formShowParameter.setCustomParams(params);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "member_add"));
            formShowParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(formShowParameter);
        } else {
            OperationResultUtil.showOperationResult(this.getView(), operationResult);
        }
    }

    /**
     * Returns the id of the first selected grid row; throws a business exception when no row is
     * selected.
     */
    private Long getMemberId() {
        TreeEntryGrid entryGrid = this.getView().getControl(MEMBER_TREE);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一个成员。", "DimensionManagerListPlugin_18", "epm-epbs-formplugin"));
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, selectRows[0]);
        return entryRowEntity.getLong("id");
    }

    /**
     * Only the view and dimension trees are registered for node clicks, so the else branch is the
     * view tree.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView tree = (TreeView) evt.getSource();
        if (DIM_TREE.equals(tree.getKey())) {
            this.initViewTree(null);
        } else {
            this.refreshList();
        }
    }

    /**
     * Shows one of two member panes for the focused view-tree node. A view group shows an embedded
     * list form of the dimension's member entity in viewgpmemberlistap. Anything else shows the
     * member grid and loads it through initMemberTree, which returns early when no view is
     * focused.
     */
    private void refreshList() {
        TreeView treeView = (TreeView) this.getView().getControl("viewtree");
        Long viewId = this.getViewId();
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        Map<String, Object> focusNodeData = AbstractTreeBuilder.getFocusNodeData(treeView);
        if (focusNodeData != null && Objects.equals(focusNodeData.get("isgroup"), true)) {
            this.getView().setVisible(false, "viewmemberlistap");
            this.getView().setVisible(true, "viewgpmemberlistap");
            Long dimensionId = this.getDimensionIdWithCheck();
            DimensionBean dimension = modelCache.getDimensionById(dimensionId);
            String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(dimensionId);
            // The list form receives the group id as viewGpId, along with the model, dimension,
            // business model and dimension name it needs to filter and caption itself.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_viewgp_memberlist"));
            listShowParameter.setBillFormId(memberTreemodel);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("viewgpmemberlistap");
            listShowParameter.setCustomParam("viewGpId", viewId);
            listShowParameter.setCustomParam("model", this.getModelId());
            listShowParameter.setCustomParam("dimensionId", dimension.getId());
            listShowParameter.setCustomParam("bizModelId", this.getBizModelId());
            listShowParameter.setCustomParam("dimName", dimension.getNameString());
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().setVisible(false, "viewgpmemberlistap");
            this.getView().setVisible(true, "viewmemberlistap");
            ViewBean viewBean = modelCache.getViewById(viewId);
            // Import is offered only for views found in the cache that have no period type.
            this.getView().setVisible(viewBean != null && viewBean.getPeriodTypeEnum() == null, "member_import");
            this.initMemberTree(viewId);
        }
    }

    /**
     * Reloads the member grid for a view. It keeps the selected member when the same view is
     * reloaded, shows the date columns only for Period dimensions, and loads members of levels 1
     * and 2 plus children of expanded nodes whose whole ancestor chain is still expanded.
     */
    private void initMemberTree(Long viewId) {
        TreeEntryGrid treeEntity = this.getView().getControl(MEMBER_TREE);
        int[] selectRows = treeEntity.getSelectRows();
        Long selectId = null;
        // The selection is kept only when the cached view id matches; switching views drops it.
        if (String.valueOf(viewId).equals(this.getView().getPageCache().get(MEMBERTREE_VIEW)) && selectRows.length > 0) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, selectRows[0]);
            if (entryRowEntity != null) {
                selectId = entryRowEntity.getLong("id");
            }
        }
        // Checked after reading the selection, so a view id of 0 leaves the grid and page cache as
        // they are.
        if (viewId.longValue() == 0L) {
            return;
        }
        this.getView().getPageCache().put(MEMBERTREE_VIEW, String.valueOf(viewId));
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
        long dimensionId = this.getDimensionIdWithCheck();
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        DimTypeBean dimTypeBean = modelCache.getDimTypeById(dimension.getDimTypeId());
        this.getView().setVisible(DimTypeEnum.Period.getValue().equals(dimTypeBean.getType()), "startdate", "enddate");
        Label nameLabel = this.getControl("membername");
        nameLabel.setText(String.format(ResManager.loadKDString("%s维度成员", "DimensionManagerListPlugin_10", "epm-epbs-formplugin"), dimension.getNameString()));
        QFilter qFilter = new QFilter("view", "=", viewId);
        QFilter levelFilter = new QFilter("level", "<=", 2);
        // Expanded node ids come from the grid as strings; a null entry is mapped to 0.
        List<String> expandNodes = (List) treeEntity.getExpandNodes();
        if (expandNodes != null) {
            List<Long> expandIds = expandNodes.stream().map(o -> o == null ? 0L : Long.parseLong(o)).collect(Collectors.toList());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dimTypeBean.getMemberTreemodel(), "id,parent", new QFilter("id", "in", expandIds).toArray());
            // Maps each expanded id to its parent; on duplicate ids the later row wins.
            Map<Long, Long> map = dynamicObjects.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getLong("parent"), (key1, key2) -> key2));
            //只保留上级链路全部展开的节点
            boolean remove = true;
            // The loop repeats until a pass removes nothing. Example: expanded [10, 20, 30] with
            // parents 10→0, 20→10, 30→99: 30 is dropped since 99 is not expanded, a second pass
            // removes nothing, and the filter becomes level <= 2 OR parent in [10, 20].
            while (remove) {
                remove = false;
                Iterator<Long> iterator = expandIds.iterator();
                while (iterator.hasNext()) {
                    Long next = iterator.next();
                    if (map.get(next) == null || (map.get(next) != 0L && !expandIds.contains(map.get(next)))) {
                        iterator.remove();
                        remove = true;
                    }
                }
            }
            levelFilter.or("parent", "in", expandIds);
        }
        // Rows are cleared first, because createMemberRow appends new rows rather than updating
        // old ones.
        this.getModel().deleteEntryData(MEMBER_TREE);
        this.initMemberTree(dimTypeBean, qFilter.and(levelFilter), 0, selectId);
    }

    /**
     * Loads members matching the filter and adds them to the grid as a tree. Used both for the
     * full reload (rowKey 0) and for lazy loading of one node's children, where rowKey is the
     * expanded row. Rows are appended in depth-first order, then collapsed, then the chosen ones
     * expanded, and a row is selected unless a search is running.
     */
    private void initMemberTree(DimTypeBean dimTypeBean, QFilter qFilter, int rowKey, Long selectId) {
        MemberDao memberDao = MemberDaoFactory.getMemberDao(dimTypeBean);
        String select = "id,aggoprt,number,shownumber,longnumber,name,enable,level,member.sourcetype as sourcetype," +
                "parent,modifier.name,modifytime,dseq,isleaf";
        // Period members also need the start and end year, month and day for the date columns
        // built in createMemberRow.
        if (DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())) {
            select += ",member.startyear as startyear,member.startmonth as startmonth,member.startday as startday," +
                    "member.endyear as endyear,member.endmonth as endmonth,member.endday as endday";
        }
        // At most 10000 rows, ordered by dseq; an empty result returns before touching the grid.
        DynamicObjectCollection dataList = memberDao.getData(qFilter, select, 0, 10000, "dseq");
        if (dataList.isEmpty()) {
            return;
        }
        // Two passes: the first indexes every node by id, so the second can attach a child whether
        // its parent comes before or after it.
        Map<Long, DynamicObjectTreeNode> nodeMap = new HashMap<>(dataList.size());
        for (DynamicObject dynamicObject : dataList) {
            long id = dynamicObject.getLong("id");
            long pid = dynamicObject.getLong("parent");
            nodeMap.put(id, new DynamicObjectTreeNode(id, pid, dynamicObject));
        }
        List<DynamicObjectTreeNode> nodeList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : dataList) {
            Long id = dynamicObject.getLong("id");
            Long parentId = dynamicObject.getLong("parent");
            DynamicObjectTreeNode treeNode = nodeMap.get(id);
            DynamicObjectTreeNode parentNode = nodeMap.get(parentId);
            // A member whose parent was not loaded becomes a top node; during lazy loading that is
            // every direct child of the expanded node.
            if (parentNode != null) {
                parentNode.addChild(treeNode);
            } else {
                nodeList.add(treeNode);
            }
        }

        // Flattens the forest depth-first, parent before children, which is the order the tree
        // grid expects rows in.
        List<DynamicObjectTreeNode> listNode = new ArrayList<>(10);
        for (DynamicObjectTreeNode dynamicObjectTreeNode : nodeList) {
            listNode(dynamicObjectTreeNode, listNode);
        }

        TreeEntryGrid treeEntity = this.getView().getControl(MEMBER_TREE);
        List<String> expandNodes = (List) treeEntity.getExpandNodes();
        DimManagerMemberTree dimManagerMemberTree = createMemberRow(listNode, expandNodes, dimTypeBean, selectId);
        int[] rows = dimManagerMemberTree.getRows();
        // The view is updated before collapsing, so the collapse applies to the rows just created.
        if (rows != null && rows.length > 0) {
            this.getView().updateView(MEMBER_TREE);
            treeEntity.collapseOne(rows);
        }
        // Expanded rows are those restored from the grid's expand state and level-1 nodes that
        // have loaded children.
        Set<Integer> expands = dimManagerMemberTree.getExpands();
        if (expands != null) {
            treeEntity.expandOne(expands.stream().mapToInt(Integer::intValue).toArray());
        }
        // Without the preserved member, the row passed in is selected: row 0 on a full reload, or
        // the row whose children were just loaded.
        Integer selectRow = dimManagerMemberTree.getSelectRow();
        if (selectRow == null) {
            selectRow = rowKey;
        }
        if (!"1".equals(this.getView().getPageCache().get(IS_SEARCH))) {
            treeEntity.selectRows(selectRow);
        }
    }

    /**
     * Lazy child loading for the member grid. Row keys of 0 or below are ignored; otherwise the
     * direct children of the node are loaded by parent id and appended under it.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        Control control = (Control) treeNodeEvent.getSource();
        String key = control.getKey();
        if (key.equals(MEMBER_TREE)) {
            int rowKey = treeNodeEvent.getRowKey();
            if (rowKey <= 0) {
                return;
            }
            String nodeId = (String) treeNodeEvent.getNodeId();
            DimTypeBean dimTypeBean = this.getDimType();
            QFilter qFilter = new QFilter("parent", "=", Long.parseLong(nodeId));
            this.initMemberTree(dimTypeBean, qFilter, rowKey, null);
        }
    }

    /**
     * Adds the node and then, recursively, each of its children to the list, giving a preorder
     * flattening.
     */
    private void listNode(DynamicObjectTreeNode node, List<DynamicObjectTreeNode> nodeList) {
        nodeList.add(node);
        List<DynamicObjectTreeNode> children = node.getChildren();
        for (DynamicObjectTreeNode child : children) {
            listNode(child, nodeList);
        }
    }

    /**
     * Source fields copied into the grid. A name maps to a grid field by dropping any "member."
     * prefix and any dots and adding "_tree".
     */
    private final String[] MEMBER_FIELDS = new String[]{
            "number", "longnumber", "shownumber", "name", "level", "enable",
            "sourcetype", "modifier.name", "modifytime", "aggoprt"
    };

    /**
     * Appends one grid row per node and copies its data, recording in the returned bean the
     * created rows, the rows to expand and the row holding selectId, if any. An empty node list
     * returns an empty bean with no rows.
     */
    private DimManagerMemberTree createMemberRow(List<DynamicObjectTreeNode> nodeList,
                                                 List<String> expandNodes, DimTypeBean dimTypeBean,
                                                 Long selectId) {
        DimManagerMemberTree dimManagerMemberTree = new DimManagerMemberTree();
        if (nodeList.isEmpty()) {
            return dimManagerMemberTree;
        }
        // The rows array lines up with nodeList by index, which keeps each row in the depth-first
        // order built above.
        int[] rows = this.getModel().batchCreateNewEntryRow(MEMBER_TREE, nodeList.size());
        dimManagerMemberTree.setRows(rows);
        for (int i = 0; i < nodeList.size(); i++) {
            DynamicObjectTreeNode dynamicObjectTreeNode = nodeList.get(i);
            int row = rows[i];
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(MEMBER_TREE, row);
            DynamicObject rowData = dynamicObjectTreeNode.getDynamicObject();
            long id = rowData.getLong("id");
            // Objects.equals boxes the long id, so the match holds only when selectId is a Long of
            // the same value; null never matches.
            if (Objects.equals(id, selectId)) {
                dimManagerMemberTree.setSelectRow(row);
            }
            dynamicObject.set("id", id);
            dynamicObject.set("pid", rowData.get("parent"));
            for (String memberField : MEMBER_FIELDS) {
                // Example: "modifier.name" becomes "modifiername_tree" and "number" becomes
                // "number_tree", the field hyperLinkClick listens on.
                dynamicObject.set(memberField.replace("member.", "").replace(".", "") + "_tree", rowData.get(memberField));
            }
            // Date text is built from each member's year, month and day codes through their enums
            // and a localized three-part pattern, e.g. start year, start month and start day
            // joined by spaces.
            if (DimTypeEnum.Period.getValue().equals(dimTypeBean.getType())) {

                PeriodYearEnum startYear = PeriodYearEnum.get(rowData.getString("startyear"));
                PeriodYearEnum endYear = PeriodYearEnum.get(rowData.getString("endyear"));
                MonthEnum startMonth = MonthEnum.get(rowData.getString("startmonth"));
                MonthEnum endMonth = MonthEnum.get(rowData.getString("endmonth"));
                DayEnum startDay = DayEnum.get(rowData.getString("startday"));
                DayEnum endDay = DayEnum.get(rowData.getString("endday"));

                dynamicObject.set("startdate", String.format(ResManager.loadKDString("%1$s %2$s %3$s", "DimensionManagerListPlugin_11", "epm-epbs-formplugin"),
                        startYear.getName().getLocaleString(), startMonth.getBridge().getLocaleString(), startDay.getBridge().loadKDString()));
                dynamicObject.set("enddate", String.format(ResManager.loadKDString("%1$s %2$s %3$s", "DimensionManagerListPlugin_11", "epm-epbs-formplugin"),
                        endYear.getName().getLocaleString(), endMonth.getBridge().getLocaleString(), endDay.getBridge().loadKDString()));
            }

            List<DynamicObjectTreeNode> children = dynamicObjectTreeNode.getChildren();
            // A row the user had expanded stays expanded; otherwise level-1 rows that have loaded
            // children are expanded by default.
            if (expandNodes != null && expandNodes.contains(String.valueOf(id))) {
                dimManagerMemberTree.addExpands(row);
            } else if (!children.isEmpty() && rowData.getInt("level") == 1) {
                dimManagerMemberTree.addExpands(row);
            }
            //非叶子节点作为分组节点，显示+号
            dynamicObject.set("isgroupnode", !rowData.getBoolean("isleaf"));
        }
        return dimManagerMemberTree;
    }

    /**
     * Rebuilds what a closed child form may have changed, keyed by the callback action id.
     * Business exceptions from the rebuild are shown as tips.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        try {
            if ("btn_addviewgp".equals(actionId) || "btn_addview".equals(actionId) || "btn_editview".equals(actionId)) {
                Object returnData = closedCallBackEvent.getReturnData();
                // When a form returns a Long id, that node gets focus in the rebuilt tree;
                // anything else keeps the current focus.
                if (returnData instanceof Long) {
                    this.initViewTree(String.valueOf(returnData));
                } else {
                    this.initViewTree(null);
                }
            } else if ("member_add".equals(actionId) || "member_edit".equals(actionId) || "member_import".equals(actionId)
                    || "member_enable".equals(actionId) || "member_disable".equals(actionId)) {
                // Any member form closing reloads the member area of the focused view or group.
                this.refreshList();
            } else if ("btn_adddim".equals(actionId) || "btn_editdim".equals(actionId) || "btn_deldim".equals(actionId)) {
                // The save message is shown only for the dimension edit form, and only when it
                // returned data.
                if ("btn_editdim".equals(actionId) && !ObjectUtils.isEmpty(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionManagerListPlugin_12", "epm-epbs-formplugin"));
                }
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Long) {
                    this.initDimTree(String.valueOf(returnData));
                } else {
                    this.initDimTree(null);
                }
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }
    /**
     * Only changes of the model field are handled; everything else goes to the base class only.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("model".equals(propertyKey)) {
            this.propertyChanged_model(e);
        }
    }

    /**
     * Opens the member edit form when a member number is clicked. The user must pass a permission
     * check on the dimension manager entity for the current model and app; otherwise an error
     * notification is shown and nothing opens.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number_tree".equals(fieldName)) {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(this.getModelId());
            String appPkId = AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId();
            boolean permission = ModelPermHelper.checkPermission(this.getModelId(), appPkId, modelCache.getMetaDataEntity("epbs_dimension_manager"), "49Y+E201HT1O");
            if (!permission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“维度管理”的“维度成员修改”权限，请联系管理员。", "DimensionManagerListPlugin_13", "epm-epbs-formplugin"));
                return;
            }
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The clicked row's id column holds the member id copied in createMemberRow.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(MEMBER_TREE, rowIndex);
            String memberTreemodel = modelCache.getMemberTreeModelByDimensionId(this.getDimensionIdWithCheck());
            Object id = entryRowEntity.get("id");
            Map<String, Object> params = new HashMap<>(16);
            params.put("bizModelId", this.getBizModelId());
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(id);
            // Page id includes the member entity and id, so each member gets its own tab page id.
            billShowParameter.setPageId(this.getView().getPageId() + memberTreemodel + "_" + id);
            billShowParameter.setFormId(memberTreemodel);
            billShowParameter.setCustomParams(params);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "member_edit"));
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        }
    }
    /**
     * Resets the page for a newly chosen model: both trees are cleared and the member area
     * refreshed before the dimension tree is rebuilt, which then cascades focus into the view
     * tree. Clearing the model to null leaves everything as it was.
     */
    protected void propertyChanged_model(final PropertyChangedArgs e) {
        DynamicObject newModel= (DynamicObject)e.getChangeSet()[0].getNewValue();
        // Only the first change in the change set is read.
        if (newModel==null)
            return;
        TreeView tree = (TreeView) this.getView().getControl("dimtree");
        tree.deleteAllNodes();

        TreeView viewTree = (TreeView) this.getView().getControl("viewtree");
        viewTree.deleteAllNodes();

        // Runs while both trees are empty, so no view is focused and the member grid is not
        // reloaded.
        this.refreshList();

        this.initDimTree(null);
    }

    /**
     * Sets the flag checked by initDimTree and initViewTree when they build their trees; trees
     * already shown keep their icons until rebuilt.
     */
    protected  void setIconVisible(boolean visible){
        iconVisible=visible;
    }
}
