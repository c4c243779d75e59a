// Stand-in for the host platform's serialization binder: the class each XML element name stands for.
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

public class DcBinder {
    private final Map<String, Class<?>> types = new HashMap<>();

    public DcBinder bind(String element, Class<?> type) {
        types.put(element, type);
        return this;
    }

    public Class<?> getType(String element) {
        return types.get(element);
    }
}
