/* Stand-in for the host platform's ItemClickListener (no item click is used by the callers). */
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ItemClickListener extends EventListener {
}
