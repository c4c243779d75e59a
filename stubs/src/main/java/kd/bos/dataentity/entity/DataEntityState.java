/* Stand-in for the host platform's DataEntityState: loaded-from-database flag and changed fields. */
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private boolean fromDatabase;
    final Set<String> changed = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        changed.clear();
    }

    public boolean isChanged() {
        return !changed.isEmpty();
    }

    public boolean isChanged(String property) {
        return changed.contains(property);
    }
}
