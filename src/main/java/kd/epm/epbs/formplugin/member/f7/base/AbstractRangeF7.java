/*
 * Base plugin for a range-selection form, with a search box and an "entryentity" grid of chosen
 * rows. initialize registers the buttons and grid listeners. click maps each button key to one
 * abstract handler for search navigation, row moves, removal, clearing, confirm or cancel. The
 * lifecycle calls the abstract initData, initUI and showUI in turn, each after the base class
 * handler. Row clicks, hyperlink clicks and searches land in empty hooks that subclasses may
 * override.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 范围选择
 */

public abstract class AbstractRangeF7 extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener, HyperLinkClickListener, EntryGridBindDataListener {

	@Override
	public void initialize() {
		super.initialize();
		// These are the confirm and cancel buttons. The next call adds the search-navigation and
		// selection-editing buttons, and only keys registered in these two calls reach click.
		this.addClickListeners(
                "btn_sure",
                "btncancel"
        );

		// 移动控制
		this.addClickListeners(
				"listup",
				"listdown",
				"btn_moveup",
				"btn_movedown",
				"btn_remove",
				"btn_clearselected"
		);

		// 搜索
		Search search = this.getControl("searchlist");
		// The search box is wired only when the layout has one, so search is never called for a
		// form without it.
		if(search != null){
			search.addEnterListener(this);
		}

		// 右侧列表
		EntryGrid entryGrid = this.getControl("entryentity");
		// Row-click, hyperlink and data-bind events of the grid all call back into this plugin,
		// and this only happens when the layout contains "entryentity".
		if (entryGrid != null) {
			entryGrid.addRowClickListener(this);
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}

	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

    }

	@Override
	public void destory() {
		super.destory();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Data set-up is left to the subclass and runs after the base class has created the new
		// data.
		this.initData();
	}

	protected abstract void initData();

	@Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initUI(e);
    }

	protected abstract void initUI(EventObject e);

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showUI();
    }

	protected abstract void showUI();


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Each of the eight keys maps to exactly one abstract handler, so every concrete subclass
		// must implement all eight. Any other key does nothing.
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
            case "listup":
                this.click_searchUp(evt);
                break;
            case "listdown":
                this.click_searchDown(evt);
                break;
            case "btn_moveup":
                this.click_moveUp(evt);
                break;
            case "btn_movedown":
                this.click_moveDown(evt);
                break;
            case "btn_remove":
				this.click_remove(evt);
				break;
			case "btn_clearselected":
				this.click_clearSelected(evt);
                break;
            case "btn_sure":
                this.click_submit(evt);
                break;
            case "btncancel":
                this.click_cancel(evt);
                break;
        }
	}

	protected abstract void click_searchUp(EventObject evt);

	protected abstract void click_searchDown(EventObject evt);


	protected abstract void click_moveUp(EventObject evt);

	protected abstract void click_moveDown(EventObject evt);

	protected abstract void click_remove(EventObject evt);

	protected abstract void click_clearSelected(EventObject evt);

	protected abstract void click_submit(EventObject evt);

	protected abstract void click_cancel(EventObject evt);


	/**
	 * Empty hook; subclasses override it to react to a single row click.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
	}

	public void entryRowDoubleClick(RowClickEvent evt) {
	}


	@Override
	public void search(SearchEnterEvent evt) {

	}

	/**
	 * Empty hook for hyperlink cells in the grid.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {

	}
}
