// Stand-in for the Kingdee Cosmic platform: the grid of an entry: its selected rows, its data, paging, the binding of its
// rows and the plug-ins that hear row, cell and hyperlink clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;

public class EntryGrid extends AbstractGrid {
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    /** the user clicks a cell of the grid: the cell-click listeners hear it */
    public void cellClick(String field, int row) {
        CellClickEvent e = new CellClickEvent(this, field, row);
        new ArrayList<>(cellClickListeners).forEach(l -> l.cellClick(e));
    }

    /** The grid binds its rows: the listeners hear them. */
    public void bindData() {
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObjectCollection entry = getView().getModel().getEntryEntity(getEntryKey());
        for (int i = 0; entry != null && i < entry.size(); i++) {
            rows.add(new RowDataEntity(i, entry.get(i)));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows);
        new ArrayList<>(bindDataListeners).forEach(l -> l.entryGridBindData(e));
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    /** the row is clicked: it becomes the entry's focused row and the row-click listeners hear it */
    public void entryRowClick(int row) {
        ((kd.bos.standin.FormModel) getView().getModel()).setEntryCurrentRowIndex(getEntryKey(), row);
        kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(this, row);
        new ArrayList<>(getRowClickListeners()).forEach(l -> l.entryRowClick(e));
    }

    public void clearEntryState() {
        selectRows(new int[0]);
    }

    /** Cell colours: the user sees them among the grid's states. */
    public void setCellStyle(List<CellStyle> styles) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("cellStyle", styles.toString());
        getView().updateControlMetadata(getKey(), metadata);
    }

    public EntryData getEntryData() {
        return new EntryData();
    }

    /** The rows the grid shows. */
    public class EntryData {
        public DynamicObject[] getDataEntitys() {
            return getView().getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]);
        }
    }
}
