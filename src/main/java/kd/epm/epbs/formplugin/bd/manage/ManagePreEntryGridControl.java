/*
 * A paged entry grid that fills each page from ManageHelper.createPreEntryGrid, driven by the
 * public entryGridModel. Callers must give that model an entity name before paging. When the name
 * is blank, a fetch returns false after the rows have already been cleared. setPageRows resets to
 * page 1, fires the pager event, then refetches and rebinds, without caching the size.
 */
package kd.epm.epbs.formplugin.bd.manage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.epm.epbs.business.bd.manage.ManageHelper;
import kd.epm.epbs.business.bd.manage.ModelEntryGrid;

public class ManagePreEntryGridControl extends EntryGrid{
	public ModelEntryGrid entryGridModel = new ModelEntryGrid();


	@Override
    protected boolean onFetchPageData(final int pageIndex, final int pageRows) {
		IDataModel model = this.getModel();
		DynamicObject billObj = model.getDataEntity(true);
		if (model.getDataChanged()) {// 还有没有保存的粗线

		}
		DynamicObjectCollection rows = model.getEntryEntity(this.getKey());
		// Cleared before the checks below, so a failed fetch leaves the grid empty.
		rows.clear();
		int startRowIndex = (pageIndex - 1) * pageRows;
		if (this.entryGridModel == null) {
			return false;
		}
		
		String entityName = this.entryGridModel.getEntityName();
		if (StringUtils.isBlank(entityName)) {
			return false;
		}
		// The helper takes a zero-based page index; with 1-based page 2 and 10 rows it gets index
		// 1, and the start offset is 10.
		ManageHelper.createPreEntryGrid(this.entryGridModel, pageIndex - 1, pageRows, rows);
		billObj.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
		billObj.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);
		
		return true;
	}

    /**
     * @description 设置每页行数
     */
    public void setPageRows(int rows){
        AbstractGrid.GridState myEntryState = this.getEntryState();
        myEntryState.setCurrentPageIndex(1);//触发页号变更事件
        this.firePagerClick(myEntryState.getCurrentPageIndex(), rows);
        myEntryState.setPageRows(rows);
        
        onFetchPageData(1,rows);
        bindData((BindingContext)null);
    }

	
}
