/* Stand-in for the host platform's EntryGrid: an entry's grid with its selected rows and cell click listeners. */
package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addCellClickListener(CellClickListener listener) {
        addListener(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }
}
