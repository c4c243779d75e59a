/* Stand-in for the host platform's Control: a control of a form, by key, with its click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class Control {
    private final String key;
    private final List<EventListener> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public List<EventListener> getListeners() {
        return listeners;
    }
}
