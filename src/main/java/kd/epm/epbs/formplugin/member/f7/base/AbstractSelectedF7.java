/*
 * Base plugin for the right-hand selected-items panel of an F7 form. It puts itself behind the
 * "viewmembers" row click and double-click events and the "rightselect" remove and remove-all
 * events. It also routes select-all and clear-selection on both "billlistap" and "viewmembers" to
 * one pair of handlers. Apart from the abstract initData, which runs after new data is created,
 * every handler is an empty hook for subclasses.
 */
package kd.epm.epbs.formplugin.member.f7.base;

import java.util.EventObject;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Description 右侧列表选择框
 */

public abstract class AbstractSelectedF7 extends AbstractFormPlugin implements ListRowClickListener, F7SelectedListRemoveListener, SelectRowsEventListener
{
	public static final Log log = LogFactory.getLog(AbstractSelectedF7.class);

	@Override
	public void initialize() {
		super.initialize();
		// Row-click wiring happens in initialize, while the select-all and clear-selection wiring
		// happens later in registerListener.
		BillList viewList = this.getControl("viewmembers");
		if (viewList != null) {
			viewList.addListRowClickListener(this);
			viewList.addListRowDoubleClickListener(this);
		}

		F7SelectedList selectedList = this.getControl("rightselect");
		if (selectedList != null) {
			selectedList.addF7SelectedListRemoveListener(this);
			// This plugin is the listener for both single removal and remove-all on "rightselect".
			selectedList.addF7SelectedListRemoveAllListener(this);
		}
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = this.getControl("billlistap");
        if (billList != null) {
			// Both lists feed the same two handlers, so a subclass that needs to know which list
			// fired must look at the event itself.
			billList.addListRowSelectAllListeners(event -> {
				this.ListRowSelectAllEvent(event);
			});
			billList.addClearSelectionListener(event -> {
				this.ListRowClearAllEvent(event);
			});
		}

		BillList viewList = this.getControl("viewmembers");
		if (viewList != null) {
			viewList.addListRowSelectAllListeners(event -> {
				this.ListRowSelectAllEvent(event);
			});
			viewList.addClearSelectionListener(event -> {
				this.ListRowClearAllEvent(event);
			});
		}
    }

	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initData();
    }

	protected abstract void initData();

	@Override
	public void destory() {
		super.destory();
	}

	public void listRowClick(ListRowClickEvent evt) {

	}

	public void listRowDoubleClick(ListRowClickEvent evt) {

	}

	public void selectRowsChange(SelectRowsEvent evt) {

	}

    /**
     * Empty hook, called when all rows of either list are selected.
     */
    public void ListRowSelectAllEvent(ListRowSelectAllEvent event) {

    }

	/**
	 * 全删事件
	 */
	public void ListRowClearAllEvent(EventObject event) {

	}

	@Override
	public void RemoveClick(F7SelectedListRemoveEvent evt) {

	}
}
