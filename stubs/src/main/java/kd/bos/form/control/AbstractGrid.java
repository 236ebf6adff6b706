// Stand-in for the Kingdee Cosmic platform: a grid's state as the client keeps it, and the rows the user selected.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.stream.IntStream;

public abstract class AbstractGrid extends Control {

    /** the grid's state: the column filters the user set (none in the stand-in) */
    public static class GridState {
        public String getColumnQFilter() {
            return null;
        }
    }

    public abstract void selectRows(int... rows);

    public abstract int[] getSelectRows();

    /** selects a row, alone or beside the rows already selected */
    public void selectRows(int row, boolean clearOthers) {
        selectRows(clearOthers ? new int[]{row} : IntStream.concat(Arrays.stream(getSelectRows()), IntStream.of(row)).toArray());
    }
}
