/*
 * Builds and filters a function-permission tree on a TreeView, on top of the platform's
 * AllFuncPermTreeUtil. Node ids carry a suffix ("#cloud", "#app", "#entity"), and
 * queryTreeNodeChildren uses it to load children lazily: a cloud node gets app nodes, an app node
 * gets entity nodes, and an entity node gets permission items. For the EB app, under a selected
 * model or on the role page, entity nodes come from addEpmEntityNode. That method queries design
 * metadata, joins it with an entity-to-app map held in the page cache, filters by cached form
 * lists, blacklists and new-EB page rules, then adds menu-ordered nodes first and the rest sorted
 * by locale. Which app nodes are shown depends on the model's source app type, both in lazy
 * loading and in text search results. A configured list of entity node ids to drop is loaded once
 * per instance and reused.
 */
package kd.epm.epbs.formplugin.permission.fun.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermTreeUtil;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 功能权限树控件和节点公用方法
 */
public class EpbsAllFuncPermTreeUtil extends AllFuncPermTreeUtil {

	// 合并类模型下需要隐藏的预算类应用
	private static final AppTypeEnum[] EB_APP_TYPE_ENUMS = {AppTypeEnum.EB, AppTypeEnum.BGMD, AppTypeEnum.BGC, AppTypeEnum.BGM, AppTypeEnum.BGRP};
	// 预算类模型下需要隐藏的合并类应用
	private static final AppTypeEnum[] CM_APP_TYPE_ENUMS = {AppTypeEnum.CM, AppTypeEnum.RPT, AppTypeEnum.DI};

    /**
     * Selected model id; 0 means no model. addEpmEntityNodes then builds entity nodes the plain
     * way, and getModelAppNum returns "" for it or for any negative id.
     */
    private Long selModelId = 0L;
    private TreeView treeView = null;
    private IPageCache pageCache = null;
    private String dimension = null;
    /**
     * Set only by the five-argument constructor. When true, addAppNode keeps every app,
     * addEntityNode sends the EB app to addEpmEntityNode, and getCurModelType reads isNewEb
     * instead of looking up a model.
     */
    private Boolean isRolePage = false;
    private Boolean isNewEb = false;
    // 树节点是否显示功能权限项
    private Boolean ifShowPermItemNode = true;

    /**
     * Ids in the same "fid|fnumber@appid#entity" form as entity nodes, so they can be passed
     * straight to deleteNodes or deleteChildNode.
     */
    private List<String> removeEntityNodes = new ArrayList<>();
	/**
	 * Set after the first load, even when the query returned no rows, so the configuration query
	 * runs at most once per instance.
	 */
	private boolean isLoadedRemoveEntityNodes = false;

	/**
	 * Shows permission-item nodes by default.
	 */
	public EpbsAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
		this(pTreeView, pAppNum, pDimension, Boolean.TRUE);
	}

	/**
	 * Builds a new map on each call; it is handed to the base constructor as its extra parameter
	 * map.
	 */
	public static Map<String ,Object> getParam(){
		Map<String, Object> map = new HashMap<>();
		map.put("curDimNullShow","0");
		return  map;
	}
	/**
	 * The dimension falls back to "DIM_ORG" when none is given or none matches. Otherwise the
	 * first suitable type is kept: if getSuitableDimType returns ["A","B"], the dimension is "A".
	 */
	public EpbsAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Boolean ifShowPermItemNode) {
		super(pTreeView, pAppNum, pDimension, ifShowPermItemNode,getParam());
		this.treeView = pTreeView;
		// Page cache of the view that owns the tree; addEpmEntityNode, entAppMap2Ds and
		// addGrayEntityNode read their lists and flags from it.
		this.pageCache = pTreeView.getView().getPageCache();
		if (pDimension == null) {
			this.dimension = "DIM_ORG";
		} else{
			// 只取第一个匹配的维度类型
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
			if (suitableDimType == null || suitableDimType.length <= 0) {
				this.dimension = "DIM_ORG";
			}else {
				this.dimension = suitableDimType[0];
			}
		}
		this.ifShowPermItemNode = ifShowPermItemNode;
	}

    /**
     * Delegates first, then sets the model id, so a model-bound tree still uses the default
     * dimension handling and shows permission items.
     */
    public EpbsAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Long curSelModelId) {
        this(pTreeView, pAppNum, pDimension);
        this.selModelId = curSelModelId;
    }


    /**
     * Used by the role page; isNewEb later decides between new-EB and model pages for the EB app.
     */
    public EpbsAllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Boolean isRolePage, Boolean isNewEb) {
        this(pTreeView, pAppNum, pDimension);
        this.isRolePage = isRolePage;
        this.isNewEb = isNewEb;
    }
    /**
     * The no-argument variant never checks the nodes it adds.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        queryTreeNodeChildren(e, false);
    }

    /**
     * The node id must contain '#'. Its text before the first '#' is the key the child loader
     * needs; for example "123#app" gives app id "123". needCheckNode has an effect only when
     * entity nodes are added through addEpmEntityNode.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e, boolean needCheckNode) {
        if (e.getNodeId() == null) {
            return;
        }

        String nodeId = e.getNodeId().toString();
        String parentId = nodeId.substring(0, nodeId.indexOf('#'));

        // The suffixes are tested in this order, and "> 0" requires a key before the suffix. An
        // entity id such as "10|frm@20#entity" gives parent "10|frm@20".
        if (nodeId.indexOf("#cloud") > 0) {
            addAppNode(parentId, null);
        } else if (nodeId.indexOf("#app") > 0) {
            addEpmEntityNodes(parentId, needCheckNode);
        } else if (nodeId.indexOf("#entity") > 0) {
            addPermItemNode(parentId);
        }
    }

    /**
     * Takes the custom path only for the EB app under a model whose source app is BG, EB, BGRP or
     * BGMD. Of these, only BG shows new-EB forms; the other three show EB model forms.
     */
    private void addEpmEntityNodes(String appId, boolean needCheckNode) {
        String appNumber = AppMetadataCache.getAppNumberById(appId);
        // Without a selected model there is no source app to test, so the plain entity loading is
        // used.
        if (IDUtils.isEmptyLong(selModelId)) {
            addEntityNode(appId);
            return;
        }

        AppTypeEnum appType = AppTypeEnum.getEnumByAppnum(ModelCacheHelper.getModel(selModelId).getSrcAppNum());
        if (AppTypeEnum.EB.getAppNum().equals(appNumber) && (AppTypeEnum.BG == appType || AppTypeEnum.EB == appType || AppTypeEnum.BGRP == appType || AppTypeEnum.BGMD == appType)) {
            addEpmEntityNode(appId, AppTypeEnum.BG == appType, needCheckNode);
        } else {
            addEntityNode(appId);
        }
    }

    /**
     * Whichever path builds the entity nodes, the configured removal list is applied to the tree
     * afterwards. On the role page the EB app shows new-EB or model forms according to isNewEb,
     * and its nodes are never checked.
     */
    @Override
    public void addEntityNode(String appId, Object[] customParam) {
	    String appNumber = AppMetadataCache.getAppNumberById(appId);
		if(isRolePage && AppTypeEnum.EB.getAppNum().equals(appNumber)){
			addEpmEntityNode(appId, isNewEb, false);
		}else{
			super.addEntityNode(appId, customParam);
		}

		if(!isLoadedRemoveEntityNodes){
			fillDeleteEntityNodes();
		}
		if(CollectionUtils.isNotEmpty(removeEntityNodes)){
			this.treeView.deleteNodes(removeEntityNodes);
		}
    }

	/**
	 * The configuration value is placed directly inside the IN clause, so it must already be a
	 * quoted, comma-separated list of entity numbers. Each row becomes
	 * "fid|fnumber@fbizappid#entity" to match the entity node id format.
	 */
	private void fillDeleteEntityNodes() {
		String deleteEntityNodes = ConfigurationContext.INSTANCE.loadProp(AppTypeEnum.EPBS.getAppNum(),
				AppConfigPropEnum.FUNCPERM_DELETENODES);
		DataSet dataSet = DB.queryDataSet(this.getClass() + ".entDS", DBRoute.meta, "select fid,fnumber,fbizappid from t_meta_entitydesign where fnumber in (" + deleteEntityNodes + ")");
		dataSet.forEachRemaining(row -> removeEntityNodes.add(String.format("%s|%s@%s#entity", row.getString("fid"), row.getString("fnumber"), row.getString("fbizappid"))));
		isLoadedRemoveEntityNodes = true;
	}

	/**
	 * Builds the entity nodes of one app from design metadata. The app's extension apps are
	 * included in the app filter, but every node is parented to appId + "#app".
	 */
	private void addEpmEntityNode(String appId, Boolean showNewEbForm, Boolean needCheckNode) {
        List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
        forQueryAppIds.add(appId);
        Map<String, String> pAllEntNumAndNameMap = null;

        // Prefix used to name the data set queries of this method.
        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
        DataSet entDS = null, appEntPermItemDs = null, appEntPermItemDS2 = null, cloudAppDS = null, finalDS = null;
        try {

            // Keeps non-template entity designs of type '0'.
            StringBuilder sb = new StringBuilder()
                    .append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ")
                    .append(" AND entd.FTYPE = '0' ")
                    // 报表查询列表模型不做权限控制
                    .append(" and fmodeltype <> 'ReportQueryListModel' ");

            // 功能权限只显示指定的节点
            String strShowFormNums = this.pageCache.get("cache_show_formnums");
            // Restricts the query to form numbers cached as a JSON list. The list must hold at
            // least one number, because the trailing comma is cut with length - 1; for example
            // ["a","b"] gives "'a','b'".
            if (StringUtils.isNotEmpty(strShowFormNums)) {
                List<String> formNums = SerializationUtils.fromJsonString(strShowFormNums, List.class);// 获取指定节点
                StringBuilder sbStrFornum = new StringBuilder();
                for (String formNum : formNums) {
                    String strFornum = formNum;
                    sbStrFornum.append('\'').append(strFornum).append("',");
                }
                String formBlacklist = sbStrFornum.substring(0, sbStrFornum.length() - 1);
                sb.append(" AND entd.fnumber in (").append(formBlacklist).append(") ");
            }

            // 过滤调功能权限中不允许显示的节点
            String strNotShowFormNums = this.pageCache.get("cache_notshow_formnums");
            // Same list building as above, but these numbers are excluded. The cached list must
            // also be non-empty.
            if (StringUtils.isNotEmpty(strNotShowFormNums)) {
                List<String> formnums = SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
                StringBuilder sbStrFornum = new StringBuilder();
                for (String formnum : formnums) {
                    sbStrFornum.append('\'').append(formnum).append("',");
                }
                String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);
                sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
            }

            // 运行环境黑名单内的表单需要被过滤掉
            String appNumber = AppMetadataCache.getAppNumberById(appId);
            // The runtime blacklist is appended unchanged, so it is expected to be a quoted SQL
            // list already.
            String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
            if (StringUtils.isNotEmpty(formBlacklist)) {
                sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
            }


            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString());
            // In-memory pairs of entity id and app id, built from the page cache.
            appEntPermItemDs = entAppMap2Ds();

            // Matches entity ids from the map with design ids. Each result row carries the app id
            // from the map and the number, id and model type from the design.
            appEntPermItemDS2 = appEntPermItemDs
                    .join(entDS).on("funcperm_entid", "entd_id").select(
                            new String[] { "burf_appid" },
                            new String[] { "entd_num", "entd_id", "entd_modeltype" })
                    .finish();

            // Narrows the rows to the app ids from getFilterAppIds. For {"a","b"} the filter is
            // "burf_appid in ('a','b')"; the length check strips the trailing comma.
            Set<String> filterAppIds = getFilterAppIds();
            if (!CollectionUtils.isEmpty(filterAppIds)) {
                StringBuilder sbCloudAppSql = new StringBuilder();
                for (String filterAppId : filterAppIds) {
                    sbCloudAppSql.append('\'').append(filterAppId).append('\'').append(',');
                }
                if (sbCloudAppSql.length() > 1) {
                    sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
                }
                appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in (" + sbCloudAppSql + ") ");
            }

            // Same narrowing by entity number, using getFilterEntNums.
            Set<String> filterEntNums = getFilterEntNums();
            if (!CollectionUtils.isEmpty(filterEntNums)) {
                StringBuilder sbCloudAppSql = new StringBuilder();
                for (String filterEntNum : filterEntNums) {
                    sbCloudAppSql.append('\'').append(filterEntNum).append('\'').append(',');
                }
                if (sbCloudAppSql.length() > 1) {
                    sbCloudAppSql.deleteCharAt(sbCloudAppSql.length() - 1);
                }
                appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in (" + sbCloudAppSql + ") ");
            }

            // 过滤应用
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");

            // Appended right after the ON clause, so the app id list becomes part of the join
            // condition. forQueryAppIds always holds at least appId, so the list is never empty;
            // commas go between items, giving 'x','y'.
            sbCloudAppSql.append(" AND app.FID in (");
            for (int i = 0; i < forQueryAppIds.size(); i++) {
                String forQueryAppId = forQueryAppIds.get(i);
                sbCloudAppSql.append('\'').append(forQueryAppId).append('\'');
                if (i != forQueryAppIds.size() - 1) {
                    sbCloudAppSql.append(',');
                }
            }
            sbCloudAppSql.append(") ");

            // Joining on app id keeps only entities mapped to this app or its extension apps; only
            // number and id are kept for node building.
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString());

            // 只保留当前应用及其扩展应用下的实体
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[] { "entd_num", "entd_id" }, new String[] {  }).finish();

            // Menu-ordered nodes go in listNodeInMenu; all other nodes stay in listNode and are
            // later sorted by name.
            List<TreeNode> listNodeInMenu = new ArrayList<>(16);
            List<TreeNode> listNode = new ArrayList<TreeNode>(500);
            Map<String, String> ifControlMap = this.getIfSkipMap();

            // 标准黑名单
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
            Set<String> entityNumSet = new HashSet<>(500);
            pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
            // In the loop below, an entity whose entry in ifControlMap is the string "false" is
            // skipped.
            PermCommonUtil.ifCtrlAndMatchDim(this.dimension, ifControlMap);

            // Boolean.valueOf is true only for "true" in any letter case, and false for null. When
            // true, a node named "Plan" with number "frm_a" is shown as "Plan(frm_a)".
            String isShowNum = this.pageCache.get("isShowNum");
            // Skips entities that are switched off or on the standard blacklist. The set keeps
            // only the first row for each entity number, since the joins can return the same
            // entity more than once.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString("entd_num");
                if ("false".equals(ifControlMap.get(entityNum))) {
                    continue;
                }

                if (formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty() && formNumsFromStdBlackList.contains(entityNum)) {
                    continue;
                }
                if (!entityNumSet.add(entityNum)) {
                    continue;
                }

                // Entity node id format is "entityId|entityNum@appId#entity", for example
                // "100|frm_a@200#entity". It uses the requested appId even when the entity came
                // from an extension app.
                String id = row.getString("entd_id") + '|' + entityNum + '@' + appId + "#entity";
                String name = pAllEntNumAndNameMap.get(entityNum);

                // Falls back to the runtime form name when the name map has no entry.
                if (StringUtils.isEmpty(name)) {
                    name = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }

                if (Boolean.valueOf(isShowNum)) {
                    name = name + "(" + entityNum + ")";
                }
                TreeNode entityNode = new TreeNode(appId + "#app", id, name, this.ifShowPermItemNode.booleanValue());
                listNode.add(entityNode);
            }

            // Collects the form numbers of the app's sorted menu so they can be mapped to entity
            // numbers in one call.
            List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);

            List<String> formNums = new ArrayList<>(8);
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if(!StringUtils.isEmpty(formNum)){
                    formNums.add(formNum);
                }
            }
            // Maps form number to entity number. The value "empty" means the form number itself is
            // used as the entity number.
            Map<String, String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);

            filterByNewEb(listNodeInMenu, appId, showNewEbForm);
            // New-EB filtering runs before menu matching, so nodes it drops never reach the menu
            // list.
            filterByNewEb(listNode, appId, showNewEbForm);

            String entityNum;
            // For each menu item in order, moves nodes with the same entity number from listNode
            // to listNodeInMenu. Menu items: form1 then form2 gives their nodes in that order;
            // nodes with no menu item stay in listNode.
            for (Iterator<AppMenuElement> iterator = listMenuNode.iterator(); iterator.hasNext(); ) {
                AppMenuElement menuNode = iterator.next();
                String formNum = menuNode.getFormNumber();

                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                entityNum = formNumAndEntNumsMap.get(formNum);

                if (!StringUtils.isEmpty(entityNum)) {
                    if("empty".equals(entityNum)){
                        entityNum = menuNode.getFormNumber();
                    }

                    if (StringUtils.isEmpty(entityNum)) {
                        continue;
                    }

                    String entityNumFromTreeNode;
                    for (Iterator<TreeNode> iter = listNode.iterator(); iter.hasNext(); ) {
                        TreeNode treeNode = iter.next();
                        entityNumFromTreeNode = treeNode.getId();
                        entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);
                        if (entityNumFromTreeNode != null && entityNumFromTreeNode.equals(entityNum)) {
                            listNodeInMenu.add(treeNode);
                            iter.remove();
                        }
                    }
                }
            }

            // Menu nodes are added first, in menu order, and checked only when the caller asked
            // for it.
            if (listNodeInMenu.size() > 0) {
                this.treeView.addNodes(listNodeInMenu);
                if(needCheckNode){
                	treeView.checkNodes(listNodeInMenu);
				}
            }
            // Gray-release nodes are appended before sorting, so they are sorted with the other
            // non-menu nodes. They do not go through the new-EB filter or the duplicate set.
            addGrayEntityNode(appId, listNode);

            if (listNode.size() > 0) {
                // Sorts by display text with the collator of the request language's locale.
                final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                listNode.sort((o1, o2) -> {
                    return cltr.compare(o1.getText(), o2.getText());
                });
                this.treeView.addNodes(listNode);
                if(needCheckNode){
                	treeView.checkNodes(listNode);
				}
            }
        }finally {
            // Runs even when the build throws.
            PermCommonUtil.closeDataSet(new DataSet[]{finalDS});
        }
    }

    /**
     * Reads the "entAppMap" big object, a JSON map from entity id to a collection of app ids, and
     * builds one row per pair. {"e1":["a1","a2"]} gives rows (e1,a1) and (e1,a2). A missing or
     * empty cache value gives an empty data set.
     */
    private DataSet entAppMap2Ds(){
        Map<String, Set<String>> entAppMap = new HashMap<>(1);
        String entAppMapStr = pageCache.getBigObject("entAppMap");
        if (StringUtils.isNotEmpty(entAppMapStr)) {
            entAppMap = SerializationUtils.fromJsonString(entAppMapStr, Map.class);
        }
        Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");
        List<Field> permFields = new ArrayList(2);
        permFields.add(new Field("funcperm_entid", DataType.StringType));
        permFields.add(new Field("burf_appid", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Iterator entryIterator = entAppMap.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<String, Set<String>> entApp = (Map.Entry)entryIterator.next();
            LinkedList<String> value = new LinkedList(entApp.getValue());
            // Entities with no app ids add no rows.
            if (!CollectionUtils.isEmpty(value)) {
                Iterator valueIterator = value.iterator();

                while(valueIterator.hasNext()) {
                    String str = (String)valueIterator.next();
                    builder.append(new Object[]{entApp.getKey(), str});
                }
            }
        }

        return builder.build();
    }

    /**
     * Adds entity nodes for gray-release forms of this app. It works only when the user in the
     * page cache key "to_be_assigned_user_id" has app groups, the app has gray info and an app
     * group, and that group has form configs. Only configs whose biz app number equals the current
     * app number are used; a later config with the same entity number replaces the earlier name.
     */
    private void addGrayEntityNode(String appId, List<TreeNode> listNode){
        String assignPermUserId = pageCache.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

        if (!MapUtils.isEmpty(appNumAndGroupMap)) {
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);

            if(appInfo != null) {
                String curAppNum = appInfo.getAppId();
                if (StringUtils.isNotEmpty(curAppNum)) {
                    String appGroup = GrayStrategy.getAppGroup(curAppNum);
                    if (StringUtils.isNotEmpty(appGroup)) {
                        List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
                        if (!CollectionUtils.isEmpty(formConfigs)) {
                            // 实体标识，名称
                            Map<String, String> entityNumNameMap = new HashMap<>(8);
                            for (Iterator<FormConfig> formConfigIter = formConfigs.iterator(); formConfigIter.hasNext(); ) {
                                FormConfig fc = formConfigIter.next();
                                // 过滤掉非当前业务应用的灰度表单
                                String tempEntNum = fc.getEntityTypeId();
                                String entityName = fc.getCaption().getLocaleValue();
                                String tempAppNum = fc.getBizAppNumber();
                                if(curAppNum.equals(tempAppNum)) {
                                    entityNumNameMap.put(tempEntNum, entityName);
                                }
                            }

                            StringBuilder sbEntNumSqlStr = new StringBuilder();
                            for (String s : entityNumNameMap.keySet()) {
                                String tempEntNum = s;
                                if (StringUtils.isNotEmpty(tempEntNum)) {
                                    sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
                                }
                            }

                            // 去除多余逗号
                            int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
                            if(lastCommaIndex != -1){
                                sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
                            }
                            // No entity numbers means nothing to query, so no gray nodes are
                            // added.
                            if (sbEntNumSqlStr.length() == 0) {
                                return;
                            }

                            String sql = "select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm " +
                                    " where fentitytypeid in(" +
                                    sbEntNumSqlStr + ") ";
                            // 实体标识 -> 实体ID
                            Map<String, String> entPermItemMap = DB.query(DBRoute.permission, sql, rs -> {
                                Map<String, String> result = new HashMap<>(8);
                                while (rs.next()) {
                                    // Column 2, the entity number, is the key and column 1 is the
                                    // value used as the node's entity id. If one number appears
                                    // with several ids, the last row read wins.
                                    result.put(rs.getString(2), rs.getString(1));
                                }
                                return result;
                            });

                            // Each gray node uses the same id format and parent as the nodes built
                            // from metadata.
                            for(Map.Entry<String, String> entry : entPermItemMap.entrySet()) {
                                String entNum = entry.getKey();
                                String entId = entry.getValue();

                                String entName = entityNumNameMap.get(entNum);
                                String entNodeId = entId + '|' + entNum + '@' + appId + "#entity";
                                TreeNode tn = new TreeNode(appId + "#app", entNodeId, entName, this.ifShowPermItemNode.booleanValue());
                                listNode.add(tn);
                            }



                        }
                    }
                }
            }

        }
    }

    /**
     * A null flag means no filtering. Only nodes of the EB app or the BGRP app are filtered; lists
     * for other apps are left as they are. The list is rebuilt in place: it is copied, cleared,
     * and the matching nodes are added back.
     */
    private void filterByNewEb(List<TreeNode> listMenuNode, String appId, Boolean showNewEbForm) {
        if(showNewEbForm == null)
            return;

        String ebAppId =  AppMetadataCache.getAppInfo(AppTypeEnum.EB.getAppNum()).getId();
        String bgrpAppId =  AppMetadataCache.getAppInfo(AppTypeEnum.BGRP.getAppNum()).getId();
        boolean isBgrp = appId.equals(bgrpAppId);
        if(appId.equals(ebAppId) || isBgrp) {
            List<TreeNode> menuNode_new = new ArrayList<>(listMenuNode);

            listMenuNode.clear();
            for (TreeNode appMenuElement : menuNode_new) {
                String nodeId = appMenuElement.getId();
                if (StringUtils.isEmpty(nodeId)) {
                    continue;
                }

                // Form number is the text between '|' and '@'. For "100|frm_a@200#entity",
                // substring(0, '@') gives "100|frm_a", and the text after '|' gives "frm_a".
                int atIndex = nodeId.indexOf("@");
                int pipeIndex = nodeId.indexOf("|");
                String formNumber = nodeId.substring(0, atIndex).substring(pipeIndex + 1);

                // For BGRP, true keeps BGRP new-EB pages and false keeps BGRP model pages. For EB,
                // true keeps new-EB pages and false keeps every other page. Only one branch
                // applies per call, so no node is added twice.
                if(isBgrp) {
                    if(showNewEbForm && NewEbAppUtil.isBgrpNewEbPage(formNumber))
                        listMenuNode.add(appMenuElement);

                    if (!showNewEbForm && NewEbAppUtil.isBgrpEbModelPage(formNumber))
                        listMenuNode.add(appMenuElement);

                }else{
                    if(showNewEbForm && NewEbAppUtil.isNewEbPage(formNumber))
                        listMenuNode.add(appMenuElement);

                    if (!showNewEbForm && !NewEbAppUtil.isNewEbPage(formNumber))
                        listMenuNode.add(appMenuElement);
                }
            }
        }
    }

    /**
     * Runs the base search first, then applies the model-based filtering to the result tree.
     */
    @Override
    public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {
        TreeNode node = super.searchAllFuncPermTreeByText(searchText, filterAppIdList);
        return searchEpmAllFuncPermTreeByText(node);
    }

    /**
     * 功能权限树根据输入条件搜索树节点，根据模型类型，进行应用视图的显示
     * @param node
     * @return
     */
	private TreeNode searchEpmAllFuncPermTreeByText(TreeNode node) {
		// The model type is read before the early return, so a model lookup still happens for a
		// search that has nothing to filter.
		AppTypeEnum appType = getCurModelType();

        // Returns unchanged when the root has no clouds or no cloud has app children.
        if(CollectionUtils.isEmpty(node.getChildren()) || node.getChildren().stream().allMatch(child -> CollectionUtils.isEmpty(child.getChildren()))){
            return node;
        }

		// Local flag that shadows the field; true only when the model type is BG.
		boolean isNewEb = AppTypeEnum.BG == appType;
		// 过滤树子节点
		for(TreeNode cloudNode : node.getChildren()){
			cloudNode.getChildren().forEach(appNode -> {
				filterTreeNode4Search(isNewEb, appNode);
			});
		}

		if(!isLoadedRemoveEntityNodes){
			fillDeleteEntityNodes();
		}
		if(CollectionUtils.isNotEmpty(removeEntityNodes)){
			// Configured entity ids are removed through the search root's deleteChildNode.
			removeEntityNodes.forEach(node::deleteChildNode);
		}

		// 树根据模型类型过滤
		String modelAppNum = getModelAppNum();

		// Removes the given type's app node from every cloud of the search result. This differs
		// from removeEbOrBgmdAppNode below, which deletes nodes from the tree view instead.
		Consumer<AppTypeEnum> appTypeEnumConsumer = appTypeEnum -> node.getChildren().forEach(cloudNode -> cloudNode.getChildren().removeIf(child ->
				child.getId().equals(AppMetadataCache.getAppInfoByNumber(appTypeEnum.getAppNum()).getId() + "#app")));

		// A CM-type model hides the budget-type apps; an EB-type model hides the CM-type apps. For
		// BG or EB models the BGMD and BGM apps are then also removed from the result, and
		// otherwise the EB app is removed.
		if (AppTypeEnum.isCMApp(modelAppNum)) {
			removeAppNode(EB_APP_TYPE_ENUMS, appTypeEnumConsumer);
		}

		if (AppTypeEnum.isEbApp(modelAppNum)) {
			removeAppNode(CM_APP_TYPE_ENUMS, appTypeEnumConsumer);
			removeEbOrBgmdAppNode(modelAppNum);

			boolean isBgOrEb = AppTypeEnum.BG.getAppNum().equals(modelAppNum) || AppTypeEnum.EB.getAppNum().equals(modelAppNum);
			if (isBgOrEb) {
				removeAppNode(new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.BGM}, appTypeEnumConsumer);
			} else {
				removeAppNode(new AppTypeEnum[]{AppTypeEnum.EB}, appTypeEnumConsumer);
			}
		}

		// 清除不存在表单的节点
		node.getChildren().forEach(child -> child.getChildren().removeIf(child1 -> CollectionUtils.isEmpty(child1.getChildren())));

		// After apps left without entities have been dropped from each cloud, clouds left without
		// apps are dropped as well.
		node.getChildren().removeIf(child -> CollectionUtils.isEmpty(child.getChildren()));
		return node;
	}

	/**
	 * Applies new-EB page rules to the entity children of the EB or BGRP app node. For BGRP it
	 * keeps only BGRP new-EB pages (new EB) or BGRP model pages (otherwise). For EB it also drops
	 * the BGRP page of the other kind: in the new-EB case it drops BGRP new-EB pages and
	 * non-new-EB pages, otherwise it drops BGRP model pages and new-EB pages.
	 */
	private void filterTreeNode4Search(boolean isNewEb, TreeNode appNode) {
		int appSign = appNode.getId().indexOf("#app");
		if(appSign < 0){
			return;
		}
		String appId = appNode.getId().substring(0, appSign);
		String appNumber = AppMetadataCache.getAppNumberById(appId);
		boolean isBgrp = appNumber.equals(AppTypeEnum.BGRP.getAppNum());

		if(!AppTypeEnum.EB.getAppNum().equals(appNumber) && !isBgrp){
			return;
		}

		if(CollectionUtils.isEmpty(appNode.getChildren())){
			return;
		}
		List<TreeNode> entityNodes = appNode.getChildren();
		if (entityNodes != null && !entityNodes.isEmpty()) {
			entityNodes.removeIf(entityNode -> {
				//节点ID格式: {实体ID}|{实体标识}@{应用ID}#entity
				int index = entityNode.getId().indexOf("@");
				int pipeIndex = entityNode.getId().indexOf("|");
				String nodeId = entityNode.getId();
				// Form number is taken between '|' and '@', the same way as in filterByNewEb.
				String formNumber = nodeId.substring(0, index).substring(pipeIndex + 1);
				if (isBgrp) {
					return (isNewEb && !NewEbAppUtil.isBgrpNewEbPage(formNumber))
							|| (!isNewEb && !NewEbAppUtil.isBgrpEbModelPage(formNumber));
				}
				return (isNewEb && (NewEbAppUtil.isBgrpNewEbPage(formNumber) || !NewEbAppUtil.isNewEbPage(formNumber)))
						|| (!isNewEb && (NewEbAppUtil.isBgrpEbModelPage(formNumber) || NewEbAppUtil.isNewEbPage(formNumber)));
			});
		}
	}

	/**
	 * 获取模型类型
	 * @return
	 */
	private AppTypeEnum getCurModelType() {
		// On the role page the type comes from isNewEb; otherwise it comes from the selected
		// model's source app.
		if (isRolePage) {
			return isNewEb ? AppTypeEnum.BG : AppTypeEnum.EB;
		} else {
			return AppTypeEnum.getEnumByAppnum(ModelCacheHelper.getModel(selModelId).getSrcAppNum());
		}
	}

	/**
	 * Every app node added by the base class stays on the role page. Otherwise, app nodes not
	 * suited to the model are deleted right after they are added.
	 */
	@Override
    public void addAppNode(String cloudId, String nodeId) {
        super.addAppNode(cloudId, nodeId);
        // 根据不同的模型类型来不同显示的业务应用节点
        if (isRolePage) {
        	// 角色分配页面全部显示
			return;
        } else {
            removeAppNodeByModel();
        }
    }

    /**
     * 根据所属模型展示应用节点
     */
    private void removeAppNodeByModel() {
        // A CM-type model deletes the budget-type app nodes and also the whole cloud node that
        // holds the BGRP app. An EB-type model deletes the CM-type app nodes, then the
        // BG/EB-specific ones.
        String modelAppNum = getModelAppNum();
		if (AppTypeEnum.isCMApp(modelAppNum)) {
			removeAppNode(EB_APP_TYPE_ENUMS, appTypeEnum -> this.treeView.deleteNode(
					AppMetadataCache.getAppInfoByNumber(appTypeEnum.getAppNum()).getId() + "#app"));
			this.treeView.deleteNode(
					AppMetadataCache.getAppInfoByNumber(AppTypeEnum.BGRP.getAppNum()).getCloudId() + "#cloud");
		}
		if (AppTypeEnum.isEbApp(modelAppNum)) {
			removeAppNode(CM_APP_TYPE_ENUMS, appTypeEnum -> this.treeView.deleteNode(AppMetadataCache.getAppInfoByNumber(appTypeEnum.getAppNum()).getId() + "#app"));
			removeEbOrBgmdAppNode(modelAppNum);
		}
    }


	/**
	 * Returns "" for a zero or negative model id, so no model lookup runs in those cases.
	 */
	private String getModelAppNum(){
    	if (IDUtils.isEmptyLong(selModelId)) {
    		return "";
		}
        if(selModelId < 0){
    		return "";
		}
		return ModelCacheHelper.getModel(selModelId).getSrcAppNum();
	}

	/**
	 * For a BG or EB model, deletes the BGMD, BGM and BGRP app nodes from the tree view; for any
	 * other model, deletes the EB app node.
	 */
	private void removeEbOrBgmdAppNode(String modelAppNum) {
		boolean isBgOrEb = AppTypeEnum.BG.getAppNum().equals(modelAppNum) || AppTypeEnum.EB.getAppNum().equals(modelAppNum);
		if (isBgOrEb) {
			removeAppNode(new AppTypeEnum[]{AppTypeEnum.BGMD, AppTypeEnum.BGM, AppTypeEnum.BGRP},
					appTypeEnum -> this.treeView.deleteNode(AppMetadataCache.getAppInfoByNumber(appTypeEnum.getAppNum()).getId() + "#app"));
		} else {
			removeAppNode(new AppTypeEnum[]{AppTypeEnum.EB}, appTypeEnum -> this.treeView.deleteNode(AppMetadataCache.getAppInfoByNumber(appTypeEnum.getAppNum()).getId() + "#app"));
		}
	}

	/**
	 * Passes each type to the consumer in array order; the consumer decides whether the tree view
	 * or a search result node is changed.
	 */
	private void removeAppNode(AppTypeEnum[] appTypeEnums, Consumer<AppTypeEnum> consumer) {
		for (AppTypeEnum appTypeEnum : appTypeEnums) {
			consumer.accept(appTypeEnum);
		}
	}
}
