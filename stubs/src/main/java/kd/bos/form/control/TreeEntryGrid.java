// Stand-in for the Kingdee Cosmic platform: the grid of a tree entry (rows linked by pid); it remembers the rows expanded.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends Control {
    private final Set<Integer> expanded = new TreeSet<>();

    public void expand(int[] rows) {
        for (int row : rows) {
            expanded.add(row);
        }
    }
}
