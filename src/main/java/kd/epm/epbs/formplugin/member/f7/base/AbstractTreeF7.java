/*
 * Base plugin for a tree-style F7 picker built around a "lefttree" member tree, with a
 * "treesearch" box, navigation buttons and a "view" basedata field. initData sets up in a fixed
 * order (base settings, then the view, then the tree) through abstract hooks. Changes to "view",
 * "showtype", "cbshowdisable" and "dimension" each go to their own abstract handler. Tree nodes
 * load lazily through treeNode_stepLoad. An empty search clears the search-tree cache kept in the
 * page cache. Otherwise the trimmed text goes to searchTree or searchProperty, depending on which
 * search box fired.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.member.f7.AbstractMemberF7Parameter;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.formplugin.member.f7.face.ISearchTreeCache;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description F7树形框基类
 */

public abstract class AbstractTreeF7 extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener, TreeNodeQueryListener, TreeNodeCheckListener, SearchEnterListener, ISearchTreeCache {

	public static final Log log = LogFactory.getLog(AbstractTreeF7.class);

	@Override
	public void initialize() {
		super.initialize();
		// 搜索
		Search search = this.getControl("treesearch");
		// Wired only if the layout has the tree search box; search below also handles
		// "propertysearch".
		if (search != null) {
			search.addEnterListener(this);
		}

		// 移动控制
		this.addClickListeners(
				"treeup",
				"treedown"
		);

		// 打开列表
		BasedataEdit _f7View = this.getView().getControl("view");
		if (_f7View != null) {
			_f7View.addBeforeF7SelectListener(this);
		}

		// 层级树
		TreeView treeView = this.getControl("lefttree");
		if (treeView != null) {
			// Node clicks and node checks are both registered through the shared tree helper, with
			// this plugin as the listener.
			BaseTreeBuilder.registerNodeListener(treeView, this);
			BaseTreeBuilder.registerNodeCheckListener(treeView, this);
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Unlike the list and range bases, initUI here takes no event argument.
		this.initUI();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.initData();
	}


	protected abstract void initUI();

	protected void initData() {
		// The order is fixed: base settings, then the view, then the tree. init_leftTree gets null
		// here, so implementations must accept a null parameter.
		init_base();
		init_view();
		init_leftTree(null);
	}

	protected abstract void init_base();

	protected abstract void init_view();

	protected abstract void init_leftTree(AbstractMemberF7Parameter param);


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the "view" field is routed to a handler; F7 events from any other field are
		// ignored.
		if ("view".equals(evt.getProperty().getName())) {
			this.beforeF7Select_view(evt);
		}
	}

	protected abstract void beforeF7Select_view(BeforeF7SelectEvent evt);


	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		// Each of the four property keys has its own abstract handler, and any other property
		// stops after the base class call.
		switch (evt.getProperty().getName()) {
			case "view":
				this.propertyChanged_view(evt);
				break;
			case "showtype":
				this.propertyChanged_comboShowType(evt);
				break;
			case "cbshowdisable":
				this.propertyChanged_showDisable(evt);
				break;
			case "dimension":
				this.propertyChanged_dimension(evt);
				break;
		}
	}

	protected abstract void propertyChanged_dimension(PropertyChangedArgs evt);

	protected abstract void propertyChanged_view(PropertyChangedArgs evt);

	protected abstract void propertyChanged_includeChildren(PropertyChangedArgs evt);

	protected abstract void propertyChanged_showDisable(PropertyChangedArgs evt);

	protected abstract void propertyChanged_comboShowType(PropertyChangedArgs evt);

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		// The tree navigation keys go to abstract handlers. The property navigation keys go to the
		// no-op defaults below, which subclasses override only if they use them.
		switch (clickKey) {
            case "treeup":
                this.click_TreeSearchUp(evt);
                break;
            case "treedown":
                this.click_TreeSearchDown(evt);
                break;
            case "propertyup":
                this.click_PropertySearchUp(evt);
                break;
            case "propretydown":
                this.click_PropertySearchDown(evt);
                break;
        }
	}

	protected abstract void click_TreeSearchUp(EventObject evt);

	protected abstract void click_TreeSearchDown(EventObject evt);

	protected void click_PropertySearchUp(EventObject evt) {

	}

	protected void click_PropertySearchDown(EventObject evt) {

	}


	@Override
	public void destory() {
		super.destory();
	}


	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
	}

	public void treeNodeDoubleClick(TreeNodeEvent evt) {

	}

	public void queryTreeNodeChildren(TreeNodeEvent evt)
	{
		// Each request for a node's children is delegated to treeNode_stepLoad, so the tree is
		// filled one level at a time as nodes expand.
		this.treeNode_stepLoad(evt);
	}


	protected abstract void treeNode_stepLoad(TreeNodeEvent evt);

	protected boolean isShowDisableData() {
		// True only when "cbshowdisable" holds Boolean true, and false when it is unset or not a
		// Boolean.
		return this.getCheckBoxValue("cbshowdisable");
	}

	private boolean getCheckBoxValue(String controlKey) {
		Object _includeChildren = this.getModel().getValue(controlKey);
		if (_includeChildren instanceof Boolean) {
			return (Boolean) _includeChildren;
		}
		return false;
	}

	public void treeNodeCheck(TreeNodeCheckEvent evt) {

	}


	@Override
	public void search(SearchEnterEvent evt) {
		Search _search = (Search) evt.getSource();
		String _text = evt.getText();
		// A null source or empty text clears the search-tree cache in the page cache and stops.
		// Nothing is dispatched to searchTree or searchProperty.
		if (_search == null || StringUtils.isEmpty(_text)) {
			//清理树形缓存
			this.clearSearchTreeCache(getPageCache());
			return;
		}
		// The source key picks the handler, and text from any other search box is ignored. The
		// emptiness test above runs before trimming, so the text "  " reaches searchTree as "".
		if ("treesearch".equals(_search.getKey())) {
			this.searchTree(_search, _text.trim());
		} else if ("propertysearch".equals(_search.getKey())) {
			this.searchProperty(_search, _text.trim());
		}
	}

	/**
	 * Empty hook; subclasses override it to search the tree with the trimmed text.
	 */
	protected void searchTree(Search search, String searchText) {

	}

	protected void searchProperty(Search search, String searchText) {

	}

}
