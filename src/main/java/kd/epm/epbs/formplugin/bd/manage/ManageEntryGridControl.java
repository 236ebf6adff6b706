/*
 * A paged entry grid that rebuilds its rows from ManageHelper.createBasicData on every page fetch,
 * and refuses to change page while the owning list plugin's page cache still records unsaved
 * changes. The plugin is attached through setPlugin; until it is, the unsaved-change check and the
 * page-size caching are both skipped. setPageRows resets to page 1, fires the pager event, stores
 * the new size, and then refetches and rebinds.
 */
package kd.epm.epbs.formplugin.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;

public class ManageEntryGridControl extends EntryGrid{
	/**
	 * Passed to ManageHelper.createBasicData on each fetch; it also names the page-cache entry
	 * that holds pending changes.
	 */
	ModelEntryGrid entryGridModel = new ModelEntryGrid();
	public ManageListPlugin manageListPlugin;

	public void setPlugin(ManageListPlugin manageListPlugin) {
		this.manageListPlugin = manageListPlugin;
	}

	@Override
    protected boolean onFetchPageData(final int pageIndex, final int pageRows) {
		IDataModel model = this.getModel();
		DynamicObject billObj = model.getDataEntity(true);
		if (model.getDataChanged() && manageListPlugin != null) {// 还有没有保存的粗线
			String changeStr = manageListPlugin.getPageCache().get(entryGridModel.getChangeCacheName());
			// The fetch is blocked only when the model is dirty and that cache entry is non-empty;
			// returning false here leaves the current page's rows in place.
			if (StringUtils.isNotEmpty(changeStr)) {
				getView().showTipNotification(
						ResManager.loadKDString("数据发生变化,请先进行保存。", "ManageEntryGridControl_1", "epm-epbs-formplugin", new Object[0]));
				return false;
			}
		}
		DynamicObjectCollection rows = model.getEntryEntity(this.getKey());
		// Cleared so that the collection holds only the newly fetched page.
		rows.clear();
		// pageIndex is 1-based: page 3 with 20 rows per page starts at offset 40.
		int startRowIndex = (pageIndex - 1) * pageRows;
		if (this.entryGridModel == null) {
			return false;
		}

		// The helper takes a zero-based page index.
		ManageHelper.createBasicData(this.entryGridModel, rows, pageIndex - 1, pageRows, manageListPlugin);
		billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
		billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
		
		return true;
	}

    /**
     * @description 设置每页行数
     */
    public void setPageRows(int rows){
        AbstractGrid.GridState myEntryState = this.getEntryState();
        // The index is set to 1 first, so the pager event and the refetch both use page 1 with the
        // new size.
        myEntryState.setCurrentPageIndex(1);//触发页号变更事件
        this.firePagerClick(myEntryState.getCurrentPageIndex(), rows);
        myEntryState.setPageRows(rows);
        if(this.manageListPlugin != null) {
        	// Stored as a string so that the list plugin can read the chosen page size back later.
        	this.manageListPlugin.getPageCache().put("pagerow_cache", String.valueOf(rows));
        }
        onFetchPageData(1,rows);
        // bindData pushes the refetched rows to the client.
        bindData((BindingContext)null);
    }
	
}
