// Stand-in for the Kingdee Cosmic platform: a grid bound to an entry of the form's model, its columns, paging and selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class AbstractGrid extends Control {
    public static final int DEFAULT_PAGE_ROWS = 20;

    private String entryKey;
    private GridState entryState = new GridState();
    private final List<Control> items = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** The grid's state as the client sends it: page, rows a page, focused and selected rows. */
    public static class GridState {
        private int currentPageIndex = 1;

        /** the column filters the user set (none in the stand-in) */
        public String getColumnQFilter() {
            return null;
        }

        private int pageRows = DEFAULT_PAGE_ROWS;
        private int focusRow = -1;
        private int[] selectedRows = new int[0];

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
            this.focusRow = selectedRows.length > 0 ? selectedRows[0] : -1;
        }
    }

    public String getEntryKey() {
        return entryKey == null ? getKey() : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** a grid created again for the same control keeps the state the client holds */
    public void adoptState(AbstractGrid previous) {
        this.entryState = previous.entryState;
    }

    public GridState getEntryState() {
        return entryState;
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    /** the column controls; the host builds one for each field of the entry */
    public List<Control> getItems() {
        if (items.isEmpty() && getView() instanceof FormView && ((FormView) getView()).getMetadata() != null) {
            ((FormView) getView()).getMetadata().entries.getOrDefault(getEntryKey(), java.util.Map.of()).keySet().stream()
                    .filter(k -> !"table".equals(k)).forEach(k -> {
                        FieldEdit edit = new FieldEdit();
                        edit.setKey(k);
                        edit.setView(getView());
                        items.add(edit);
                    });
        }
        return items;
    }

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        getItems().stream().filter(c -> c instanceof FieldEdit).forEach(c -> edits.add((FieldEdit) c));
        return edits;
    }

    public int getPageRow() {
        return entryState.getPageRows();
    }

    public void setPageIndex(int pageIndex) {
        entryState.setCurrentPageIndex(pageIndex);
        getModel().getEntryEntity(getEntryKey()).setPageIndex(pageIndex);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows().clone();
    }

    public void selectRows(int... rows) {
        entryState.setSelectedRows(rows.clone());
    }

    /** selects a row, alone or beside the rows already selected */
    public void selectRows(int row, boolean clearOthers) {
        selectRows(clearOthers ? new int[]{row} : java.util.stream.IntStream.concat(java.util.Arrays.stream(getSelectRows()),
                java.util.stream.IntStream.of(row)).toArray());
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public void setColumnProperty(String key, String property, Object value) {
        getView().updateControlMetadata(key, java.util.Map.of(property, value));
    }

    public void focusCell(int row, String field) {
        entryState.setSelectedRows(new int[]{row});
    }

    /** The page the grid's data provider fills; the plain grid shows the entry rows the model holds. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    public void firePagerClick(int pageIndex, int pageRows) {
        entryState.setCurrentPageIndex(pageIndex);
    }

    /** The user goes to another page: the data provider fills it unless it refuses. */
    public void changePage(int pageIndex, int pageRows) {
        if (onFetchPageData(pageIndex, pageRows)) {
            entryState.setCurrentPageIndex(pageIndex);
            entryState.setPageRows(pageRows);
            DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
            rows.setPageIndex(pageIndex);
        }
    }

    /** the grid shows its rows anew: no row is selected */
    public void bindData(BindingContext context) {
        selectRows();
    }
}
