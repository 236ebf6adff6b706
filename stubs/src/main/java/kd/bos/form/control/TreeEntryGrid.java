// Stand-in for the Kingdee Cosmic platform: the grid of a tree entry (rows linked by pid); it remembers the rows expanded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();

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
