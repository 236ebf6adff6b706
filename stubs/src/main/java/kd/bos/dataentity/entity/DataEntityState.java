// Stand-in for the Kingdee Cosmic platform: the state of a record: the row count and paging of its entries, the properties changed by the user.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataEntityState implements Serializable {
    private final Map<String, Integer> rowCounts = new HashMap<>();
    private final Map<String, Integer> pageSizes = new HashMap<>();
    private final Map<String, Integer> startRows = new HashMap<>();
    private final java.util.Set<Integer> bizChanged = new java.util.HashSet<>();

    /** whether the property at the ordinal counts as changed by the user */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    public void setEntryRowCount(String entry, int count) {
        rowCounts.put(entry, count);
    }

    public Integer getEntryRowCount(String entry) {
        return rowCounts.getOrDefault(entry, 0);
    }

    public void setEntryPageSize(String entry, int size) {
        pageSizes.put(entry, size);
    }

    public void setEntryStartRowIndex(String entry, int start) {
        startRows.put(entry, start);
    }

}
