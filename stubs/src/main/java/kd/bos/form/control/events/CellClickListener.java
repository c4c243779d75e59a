/* Stand-in for the host platform's CellClickListener. */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface CellClickListener extends EventListener {
    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
