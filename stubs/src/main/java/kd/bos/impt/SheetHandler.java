/* Stand-in for the host platform's SheetHandler: receives the rows of a sheet one by one. */
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {
    public abstract void handleRow(ParsedRow row);

    /** A sheet row: its index and its non-blank cell texts by column index (from 0). */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }
    }
}
