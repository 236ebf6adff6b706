/*
 * Base plugin for an F7 picker form that has a search box, a left tree and member lists, and only
 * fills in the shared wiring. initialize attaches this plugin to whichever of those controls the
 * layout contains. The list's packaging, column, filter and pager events go to overridable
 * methods. The form lifecycle calls the abstract initData, initUI and showUI hooks, and the
 * confirm and cancel buttons call click_submit and click_cancel. Ticking "cbchildren" refreshes
 * the "billlistap" list. Most listener methods here are empty hooks that subclasses override.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;

/**
 * @Description 带列表的F7基类
 */

public abstract class AbstractListF7 extends AbstractListPlugin implements BeforeF7SelectListener, TreeNodeClickListener, SetFilterListener, SearchEnterListener {

	/**
	 * Static, so there is one logger named after this base class rather than one per form
	 * instance.
	 */
	public static final Log log = LogFactory.getLog(AbstractListF7.class);

	@Override
    public void chat(ChatEvent e) {
        super.chat(e);
        // The base handler runs first, then every chat event is cancelled, so chat never goes
        // ahead on forms built on this class.
        e.setCancel(true);
    }

	@Override
	public void initialize() {
		super.initialize();
		// Only these two button keys are registered here, so they are the only keys click can
		// route to a submit or cancel handler.
		this.addClickListeners(
                "btn_sure",
                "btncancel"
        );

		// 搜索
		Search search = this.getControl("searchlist");
		// Each control is looked up by key and wired only if the layout has it, so a form may
		// leave out the search box, tree or list without a null dereference.
		if(search != null){
			search.addEnterListener(this);
		}

		// 层级树
		TreeView treeView = this.getControl("lefttree");
		if (treeView != null) {
			// Registration goes through the shared tree helper, with this plugin passed as the
			// node listener.
			BaseTreeBuilder.registerNodeListener(treeView, this);
		}

		// 右侧列表
		BillList _viewList = this.getControl("viewmembers");
		if (_viewList != null) {
			// The "viewmembers" events are forwarded to this plugin's own methods, so subclasses
			// override beforePackageData, packageData, beforeCreateListColumns, setFilter or
			// pagerClick instead of adding listeners.
			_viewList.addBeforePackageDataListener(event -> this.beforePackageData(event));
			_viewList.addPackageDataListener(event -> this.packageData(event));
			_viewList.addCreateListColumnsListener(event -> this.beforeCreateListColumns(event));
			_viewList.addSetFilterListener(this::setFilter);
			_viewList.addPagerClickListener(this::pagerClick);
		}
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The base handler always runs before the subclass hook, here and in beforeBindData and
        // afterBindData.
        this.initData();
    }

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initUI(e);
    }

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showUI();
    }

	protected abstract void initUI(EventObject e);

	protected abstract void showUI();

	protected abstract void initData();

	protected boolean isIncludeChildren() {
		// Returns true only when "cbchildren" holds Boolean true, and false when it is unset or
		// not a Boolean.
		return this.getCheckBoxValue("cbchildren");
	}

	private boolean getCheckBoxValue(String controlKey) {
		Object _includeChildren = this.getModel().getValue(controlKey);
		// The instanceof test rejects both null and non-Boolean values, so the unboxing on the
		// next line cannot throw.
		if (_includeChildren instanceof Boolean) {
			return (Boolean) _includeChildren;
		}
		return false;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs evt) {
		super.propertyChanged(evt);
		String key = evt.getProperty().getName();
		// Only "cbchildren" has its own handler here, and every other property change stops after
		// the base class call.
		switch (key) {
			case "cbchildren":
				this.propertyChanged_children(evt);
				break;
		}
	}

	protected void propertyChanged_children(PropertyChangedArgs evt) {
		// Refreshes "billlistap", not "viewmembers"; refreshViewList does the latter.
		this.refreshList();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The cast assumes the click source is a Control; any key not listed below falls through
		// the switch and does nothing.
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
            case "btn_sure":
                this.click_submit(evt);
                break;
            case "btncancel":
                this.click_cancel(evt);
                break;
        }

	}

	protected abstract void click_submit(EventObject evt);

	protected abstract void click_cancel(EventObject evt);

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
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

	/**
	 * 刷新列表
	 */
	public void refreshList() {
		BillList _billList = this.getControl("billlistap");
		// Does nothing when the layout has no "billlistap" list.
		if (_billList != null) {
			_billList.refreshData();
		}
	}

	public void refreshViewList() {
		BillList _viewList = this.getControl("viewmembers");
		if (_viewList != null) {
			_viewList.refreshData();
		}
	}

	@Override
	public void setFilter(SetFilterEvent evt) {

	}

	@Override
	public void search(SearchEnterEvent evt) {

	}

	protected void pagerClick(PagerClickEvent evt) {

	}

}
