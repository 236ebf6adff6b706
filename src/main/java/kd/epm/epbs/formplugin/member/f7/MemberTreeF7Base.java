/*
 * Runs a member-picker dialog whose left tree is built from picker parameters held in the page
 * cache. When the user changes the view, the show-disabled flag or the show type, the tree is
 * rebuilt and the changed parameters are written back to the cache. Members can be searched by
 * number or name, stepping up or down in longnumber order. The last clicked or found member is
 * cached so that each search continues from it. The count of checked nodes is also kept in the
 * page cache, so parameter changes must go through cacheF7Parameter to be picked up again by
 * getF7Parameter.
 */
package kd.epm.epbs.formplugin.member.f7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.constant.F7Constant;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.formplugin.member.f7.base.AbstractTreeF7;
import kd.epm.epbs.formplugin.member.f7.face.IMemberF7Parameter;
import kd.epm.epbs.formplugin.member.f7.face.ISelectedF7Cache;
import kd.epm.epbs.formplugin.member.f7.face.ITreeCache;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class MemberTreeF7Base extends AbstractTreeF7 implements IMemberF7Parameter, ITreeCache, ISelectedF7Cache {

	public static final String VIEWID = "viewId";

	/**
	 * Parameter object held for this instance; it stays null until initialize or the first
	 * getF7Parameter call fills it.
	 */
	private AbstractMemberF7Parameter f7Parameter = null;

	/**
	 * Loads the parameters lazily from the page cache and throws KDBizException when none are
	 * cached, so callers never receive null.
	 */
	protected AbstractMemberF7Parameter getF7Parameter() {
		if (this.f7Parameter == null) {
			this.f7Parameter = this.getF7FromCache(this.getPageCache());
			if (this.f7Parameter == null) {
				throw new KDBizException(ResManager.loadKDString("初始化参数异常,请退出页面后重试",
						"MemberTreeF7Base_1", "epm-epbs-formplugin", new Object[0]));
			}
		}

		return this.f7Parameter;
	}

	@Override
	public void initialize() {
		super.initialize();

		this.f7Parameter = loadF7Parameter(this.getView(), this.getPageCache());
		// The query listener for lazy node loading is registered only when the parameters ask for
		// step loading and the tree control exists.
		if ((this.f7Parameter != null) && (this.f7Parameter.isStepLoad())) {
			TreeView treeView = this.getControl("lefttree");
			if (treeView != null) {
				BaseTreeBuilder.registerQueryListener(treeView, this);
			}
		}
	}

	@Override
	protected void init_base() {
		AbstractMemberF7Parameter f7Param = getF7Parameter();

		this.getModel().setValue("cbshowdisable", f7Param.isShowDisable());
	}

	@Override
	protected void init_view() {

		AbstractMemberF7Parameter f7Param = getF7Parameter();
		if (IDUtils.isNotNull(f7Param.getViewId())) {
			this.getModel().setValue("view", f7Param.getViewId());
		}
	}

	@Override
	protected void init_leftTree(AbstractMemberF7Parameter f7Param) {
		if (f7Param == null)
			f7Param = getF7Parameter();

		Map<String, SelectedMember> selectedIdsFromCache = getSelectedIdsFromCache(this.getPageCache());

		// Selected ids are cached as string keys; they are parsed to Long so the rebuilt tree
		// shows them as checked, and a non-numeric key would throw NumberFormatException.
		Set<Long> selectIds = selectedIdsFromCache.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());

		f7Param.getTreeBuilder(f7Param).buildTree(this.getControl("lefttree"), this.getPageCache(), selectIds);

	}

	@Override
	protected void initUI() {
		// 控制视图显示
		AbstractMemberF7Parameter f7Param = getF7Parameter();
		this.getView().setVisible(f7Param.isShowView(), F7Constant.F7_VIEW_SHOW);
		this.getView().setEnable(f7Param.isEnableView(), F7Constant.F7_VIEW_SHOW);
	}

	@Override
	protected void beforeF7Select_view(BeforeF7SelectEvent evt) {

	}

	@Override
	protected void propertyChanged_dimension(PropertyChangedArgs evt) {

	}

	@Override
	protected void propertyChanged_view(PropertyChangedArgs evt) {
		// An event without changes is ignored.
		if ((evt.getChangeSet() == null) || evt.getChangeSet().length == 0) {
			return;
		}

		ChangeData changeData = evt.getChangeSet()[0];
		// 当清空视图选择的时候还原为原有的视图
		if ((changeData.getNewValue() == null) && (changeData.getOldValue() != null)) {
			// The old view is written straight to the data entity and refreshed on screen instead
			// of going through the model, so clearing the view field never leaves the picker
			// without a view.
			this.getModel().getDataEntity().set("view", changeData.getOldValue());
			this.getView().updateView("view");
			return;
		}

		AbstractMemberF7Parameter f7Param = getF7Parameter();

		if (evt.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
			DynamicObject newView = (DynamicObject) evt.getChangeSet()[0].getNewValue();

			// The tree is rebuilt only when no view was set before or the chosen view id differs,
			// so picking the same view again keeps the tree and the selections.
			if (IDUtils.isNull(f7Param.getViewId()) || !f7Param.getViewId().equals(newView.getLong("id"))) {
				f7Param.setViewId(newView.getLong("id"));
				// 缓存初始化参数 viewId
				this.cacheF7Parameter(this.getPageCache(), f7Param);

				// 缓存上级界面参数
				this.cacheParentView(f7Param, f7Param.getViewId());

				// Selections are cleared when the parameters require it or when the function type
				// is 0, before the tree is rebuilt for the new view.
				if (f7Param.isClearSelectWhenChangeView() || (f7Param.getFunctionType() == 0)) {
					this.clearSelected();
				}

				init_leftTree(f7Param);
			}
		}
	}

	/**
	 * 缓存上级界面视图参数
	 */
	protected void cacheParentView(AbstractMemberF7Parameter f7Param, Long viewId) {
		// Does nothing without parameters or a view id.
		if ((f7Param == null) || IDUtils.isNull(viewId)) {
			return;
		}

		// The parent cache key is the view sign plus "viewId"; for example, sign "a" gives key
		// "aviewId".
		if (StringUtils.isNotEmpty(f7Param.getViewSign())) {
			IPageCache parentCache = this.getParentCache();
			parentCache.put(f7Param.getViewSign() + VIEWID, IDUtils.toString(viewId));
			parentCache.saveChanges();
		}
	}

	/**
	 * 获取上级界面缓存
	 */
	protected IPageCache getParentCache() {
		return this.getView().getParentView().getService(IPageCache.class);
	}

	/**
	 * 清空选择结果
	 */
	protected void clearSelected() {
		// 清空选择
		cacheSelectMemberNew(this.getPageCache(), null);
		F7SelectedList selectedList = getControl("rightselect");
		if (selectedList != null) {
			selectedList.removeAllItems();
		}
	}

	@Override
	protected void propertyChanged_includeChildren(PropertyChangedArgs evt) {

		// Re-clicking the focused node makes the click handling run again with the new
		// include-children value.
		sendTreeNodeClick();

	}

	@Override
	protected void propertyChanged_showDisable(PropertyChangedArgs evt) {
		AbstractMemberF7Parameter f7Param = getF7Parameter();

		Boolean showDisable = (Boolean) this.getModel().getValue("cbshowdisable");

		// The flag is stored in the parameters and cached before the rebuild, so later reads of
		// the parameters see the new value.
		f7Param.setShowDisable(showDisable);

		// 缓存初始化参数
		this.cacheF7Parameter(this.getPageCache(), f7Param);

		Map<String, SelectedMember> selectedIdsFromCache = getSelectedIdsFromCache(this.getPageCache());

		Set<Long> selectIds = selectedIdsFromCache.keySet().stream().map(Long::parseLong).collect(Collectors.toSet());

		// The tree is rebuilt with the cached selected ids so that checked members stay checked.
		f7Param.getTreeBuilder(f7Param).buildTree(this.getControl("lefttree"), this.getPageCache(), selectIds);
	}

	@Override
	protected void propertyChanged_comboShowType(PropertyChangedArgs e) {
		ChangeData[] changeData = e.getChangeSet();
		if (changeData == null || changeData.length == 0) {
			return;
		}
		AbstractMemberF7Parameter f7Param = getF7Parameter();
		f7Param.setShowType((String) changeData[0].getNewValue());
		log.info("begin-showType.");
        // The finally block caches the parameters even when building the tree fails, so the new
        // show type is kept either way.
        try {
            showTree(f7Param);
        } finally {
           // 缓存初始化参数
           this.cacheF7Parameter(this.getPageCache(), f7Param);
           log.info("end-showType.");
        } 
	}
	
	protected void showTree(@NotNull AbstractMemberF7Parameter f7Param){
		TreeView view = this.getControl("lefttree");
		// Unlike the other rebuilds, this one passes no selected ids.
		f7Param.getTreeBuilder(f7Param).buildTree(view, this.getPageCache());
	}

	@Override
	protected void click_TreeSearchUp(EventObject evt) {
		Search search = this.getControl("treesearch");
		if ((search != null) && StringUtils.isNotEmpty(search.getSearchKey())) {
			searchTree(search.getSearchKey(), false);
		}
	}

	@Override
	protected void click_TreeSearchDown(EventObject evt) {
		Search search = this.getControl("treesearch");
		if ((search != null) && StringUtils.isNotEmpty(search.getSearchKey())) {
			searchTree(search.getSearchKey(), true);
		}
	}

	/**
	 * 手动触发当前焦点树节点的点击事件
	 */
	protected void sendTreeNodeClick() {

		TreeView treeView = this.getControl("lefttree");
		String focusNodeId = treeView.getTreeState().getFocusNodeId();

		// Without a focused node there is nothing to re-click.
		if (focusNodeId == null) {
			return;
		}
		treeView.treeNodeClick(null, focusNodeId);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);
		
		String nodeId = (String) evt.getNodeId();
		// The clicked member becomes the starting point for the next up or down search.
		if (StringUtils.isNotEmpty(nodeId)) {
			F7Member curr = getTreeNodeClickMember(nodeId);
			this.cacheSearchTree(this.getPageCache(), curr);
		}
	}

	
	protected String getNodeId(String nodeId) {
		return nodeId;
	}
	
	protected F7Member getTreeNodeClickMember(String nodeId) {
		F7Member curr = null;
		// getNodeId lets subclasses map a tree node id to a record id before it is loaded from the
		// entity named in the parameters.
		DynamicObject dataObject = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getNodeId(nodeId)),
				this.getF7Parameter().getEntityNumber(), "id, name, number, longnumber");
		if (dataObject != null) {
			curr = new F7Member(dataObject.getLong("id"), dataObject.getString("name"),
					dataObject.getString("number"));
			curr.setLongNumber(dataObject.getString("longnumber"));
		}
		// Null when no record has that id.
		return curr;
	}

	@Override
	protected void treeNode_stepLoad(TreeNodeEvent evt) {
		TreeView treeView = (TreeView) evt.getSource();
		String nodeId = (String) evt.getNodeId();

		try {
			if (nodeId != null) {
				treeStepLoad(treeView, nodeId);
			}
		} catch (Exception e) {
			// Failures during lazy loading are shown to the user as a notification instead of
			// being thrown.
			this.getView().showErrorNotification(e.getMessage());
		}
	}

	/**
	 * 树状控件懒加载
	 */
	protected void treeStepLoad(@NotNull TreeView treeView, @NotNull String nodeId) throws Exception {

		// Only the left tree is loaded lazily; other trees are ignored.
		if ("lefttree".equals(treeView.getKey())) {

			AbstractMemberF7Parameter f7Param = getF7Parameter();

			f7Param.getTreeBuilder(f7Param).stepLoadTree(treeView, Collections.singletonList(nodeId),
					"CACHE_F7_TREE_MEMBER_NODE_DATA", null, null, this.getPageCache());
		}
	}

	@Override
	public void treeNodeCheck(TreeNodeCheckEvent evt) {
		super.treeNodeCheck(evt);
		String cacheSelected = getPageCache().get("CACHE_TREE_SELECTED");
		// The checked count is stored as a string and changes by one per event; for example, a
		// cached "3" becomes "4" on a check and "2" on an uncheck.
		int selected = (StringUtils.isNotEmpty(cacheSelected)) ? Integer.parseInt(cacheSelected) : 0;

		selected = evt.getChecked() ? selected + 1 : selected - 1;

		getPageCache().put("CACHE_TREE_SELECTED", String.valueOf(selected));

		F7CommonUtils.get().showSelectedSize(this.getView(), this.getPageCache(), selected);

	}

	@Override
	protected void searchTree(Search search, String searchText) {
		searchTree(searchText, true);
	}
	
	/**
	 * Finds the next matching member in the chosen direction, wraps around when nothing lies
	 * beyond the current one, caches the result, and expands the tree down to it.
	 */
	private void searchTree(String searchText, boolean hasDown) {
		log.info("begin-searchTree");
		AbstractMemberF7Parameter f7Param = getF7Parameter();
		try {
			SearchQuery query = getSearchFilter(searchText, hasDown, f7Param);
			log.info(query.toString());
			F7Member next = searchMember(f7Param, query);
			// With the direction removed, the query restarts from the first match in its own
			// order: ascending for down, descending for up.
			if (next == null) {
				query.currMember = null;
				query.direction = null;
				// 再尝试一次，从头再找一遍；
				next = searchMember(f7Param, query);
			}
			if (next == null && hasDown) {
				query.currMember = null;
				query.direction = null;
				// 再尝试一次，从头再找一遍；
				next = searchMember(f7Param, query);
			}
			if (next == null) {
				this.getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "MemberTreeF7Base_2",
						"epm-epbs-formplugin", new Object[0]), 1000);
				return;
			}
			//查询出范围内存在数据，支持键盘向上或向下找节点，下次查询的起始坐标点以这个点为准；
			cacheSearchTree(getPageCache(), next);
			log.info(JSON.toJSONString(next));
		
			//找到当前节点，定位到树上；把父级节点拿出来，从父节点开始强制展开并加载；
			String[] parents = next.getLongNumber().split("!");

			List<String> parentList = new ArrayList<>(parents.length);
			//除当前节点外的所有上级编码
			for (int i = 0, len = parents.length - 1; i < len; i++) {
				parentList.add(parents[i]);
			}
			List<String> expandIds = Lists.newArrayListWithExpectedSize(parentList.size());
			
			QFBuilder builder = new QFBuilder();
			builder.add(f7Param.filters().toList());
			// Looks up the ids of the ancestors by number, within the same base filters, using
			// query.fields so that view entities return memberid as id.
			builder.add("number", "in", parentList);
			try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
					f7Param.getEntityNumber(), query.fields, builder.toArray(), "longnumber")) {
				if (ds != null) {
					for (Row row : ds) {
						expandIds.add(row.getString("id"));
					}
				}
			}
			TreeView treeView = this.getControl("lefttree");
			// Loads and expands the ancestor nodes, then focuses the found member's id.
			f7Param.getTreeBuilder(f7Param).stepLoadTree(treeView, expandIds, "CACHE_F7_TREE_MEMBER_NODE_DATA",
					next.getId().toString(), null, this.getPageCache());
		} catch (Exception e) {

			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
		} finally {
			log.info("end-searchTree");
		}
	}
	
	protected F7Member searchMember(@NotNull AbstractMemberF7Parameter f7Param, @NotNull SearchQuery query) {
		F7Member next = null;
		// The filters are copied so that adding the direction does not change query.filters, which
		// searchTree reuses when it retries.
		List<QFilter> filters = new ArrayList<>(query.filters);
		if (query.direction != null) {
			filters.add(query.direction);
		}

		// The limit of 1 together with the order means the first row is the nearest match in the
		// search direction.
		try (DataSet ds = QueryServiceHelper.queryDataSet("searchTree",
				f7Param.getEntityNumber(), query.fields, 
				filters.toArray(new QFilter[0]), 
				query.orderBy, 1)) {
			if (ds != null) {
				if (ds.hasNext()) {
					Row row = ds.next();
					next = new F7Member(row.getLong("id"), row.getString("name"), row.getString("number"));
					next.setLongNumber(row.getString("longnumber"));
				}
			}
		}
		return next;
	}
	
	protected SearchQuery getSearchFilter(String searchText, boolean hasDown, AbstractMemberF7Parameter f7Param) {
		String fields = "id,name,number,longnumber";
		// For view entities the member id is read from memberid and aliased as id, so the rows
		// have the same shape as for plain entities.
		if (f7Param.isView()) {
			fields = "memberid as id,name,number,longnumber";
		}
		QFBuilder builder = new QFBuilder();
		builder.add(f7Param.filters().toList());

		if (f7Param.isVerifyPermission()) {
			Set<Long> permissionIds = f7Param.getPermissionIds();

			if (permissionIds != null) {
				// A null permission set means no restriction; an empty set adds pk = 0, which
				// matches no row unless a record has id 0.
				if (permissionIds.isEmpty()) {
					builder.add(f7Param.pkField(), "=", 0L);
				} else {
					builder.add(f7Param.pkField(), "in", permissionIds);
				}
			}
		}
		// The search text matches anywhere in either the number or the name.
		builder.add(new QFilter("number", "like", "%" + searchText + "%")
				.or("name", "like", "%" + searchText + "%"));

		if (!f7Param.isShowLeaf()) {
			// Leaf members are excluded when leaves must not be shown.
			builder.add("isleaf", "=", "0");
		}

		QFilter direction = null;
		F7Member currentMember = getSearchTreeByCache(this.getPageCache());
		String order = "longnumber";

		// The direction filter is added only when a cached member with a longnumber exists;
		// otherwise the search starts from the top.
		if ((currentMember != null) && StringUtils.isNotEmpty(currentMember.getLongNumber())) {

			if (hasDown) {
				// Down takes longnumbers after the current one in ascending order; for example,
				// from "A!B" the first row is the smallest longnumber greater than "A!B".
				direction = new QFilter("longnumber", ">", currentMember.getLongNumber());
			} else {
				direction = new QFilter("longnumber", "<", currentMember.getLongNumber());
				// Up takes longnumbers before the current one, sorted descending so that the first
				// row is the closest preceding member.
				order = "longnumber desc";
			}
		}
		return new SearchQuery(currentMember, fields, builder.toList(), direction, order, searchText, hasDown);
	}
	
	/**
	 * Mutable query holder; searchTree clears currMember and direction on it to retry the same
	 * search without a starting point.
	 */
	protected static class SearchQuery {
		public F7Member currMember;
		
		public String fields;
		
		public List<QFilter> filters;
		
		public QFilter direction;
		
		public String orderBy;
		
		public String searchText;
		
		public boolean hasDown;
		
		public SearchQuery(F7Member currMember, String fields, 
				List<QFilter> filters, 
				QFilter direction,
				String orderBy, String searchText, boolean hasDown) {
			this.currMember = currMember;
			this.fields = fields;
			this.filters = filters;
			this.direction = direction;
			this.orderBy = orderBy;
			this.searchText = searchText;
			this.hasDown = hasDown;
		}
	}

}
