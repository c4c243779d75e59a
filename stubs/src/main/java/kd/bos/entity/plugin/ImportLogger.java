/* Stand-in for the host platform's ImportLogger: the messages of one imported file, by row index. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new TreeMap<>();

    public ImportLogger log(Integer rowIndex, String message) {
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
