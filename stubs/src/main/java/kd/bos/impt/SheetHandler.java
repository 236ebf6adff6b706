// Stand-in for the Kingdee Cosmic platform: hears the rows an ExcelReader reads, each as column index -> cell text.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    private boolean readOriginalNum;

    /** One row of the sheet: its number and its cells' text by column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }

    /** Numbers are read as written, not as formatted. */
    public void setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = Boolean.TRUE.equals(readOriginalNum);
    }

    public boolean isReadOriginalNum() {
        return readOriginalNum;
    }

    public abstract void handleRow(ParsedRow parsedRow);
}
