// Stand-in for the Kingdee Cosmic platform: a grid's state as the client keeps it.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    /** the grid's state: the column filters the user set (none in the stand-in) */
    public static class GridState {
        public String getColumnQFilter() {
            return null;
        }
    }
}
