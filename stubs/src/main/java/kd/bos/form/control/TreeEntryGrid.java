// Stand-in for the Kingdee Cosmic platform: the grid of a tree entry (rows linked by pid); it remembers the rows expanded
// and asks its query listeners for the children of a row the user expands whose children are not loaded yet.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** The user expands a row: a row none of whose children is loaded yet asks the listeners for them (lazy loading). */
    public void expandByUser(int row) {
        expanded.add(row);
        List<DynamicObject> rows = getView().getModel().getEntryEntity(getEntryKey());
        Object id = rows.get(row).getPkValue();
        if (rows.stream().noneMatch(r -> String.valueOf(id).equals(String.valueOf(r.get("pid"))))) {
            TreeNodeEvent e = new TreeNodeEvent(this, rows.get(row).get("pid"), String.valueOf(id), row);
            new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(e));
        }
    }

    public void expand(int[] rows) {
        for (int row : rows) {
            expanded.add(row);
        }
    }

    public void expandOne(int[] rows) {
        expand(rows);
    }

    public void collapseOne(int[] rows) {
        for (int row : rows) {
            expanded.remove(row);
        }
    }

    /** the ids of the expanded rows, as the client keeps them */
    public List<String> getExpandNodes() {
        List<DynamicObject> rows = getView().getModel().getEntryEntity(getEntryKey());
        List<String> ids = new ArrayList<>();
        for (int row : expanded) {
            if (row < rows.size()) {
                ids.add(String.valueOf(rows.get(row).getPkValue()));
            }
        }
        return ids;
    }
}
