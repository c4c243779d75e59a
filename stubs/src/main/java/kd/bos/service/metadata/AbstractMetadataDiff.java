// Stand-in for the host platform's metadata diff plug-in: describes each change of a diff and judges its compatibility.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMetadataDiff {
    private boolean compatibility = true;
    private final List<String> dfs = new ArrayList<>();

    public boolean isCompatibility() {
        return compatibility;
    }

    /** The description of every change seen, the incompatible ones marked. */
    public List<String> getDFS() {
        return dfs;
    }

    /** Takes one change (action Add, Remove or Modify of an item, with the attribute changed) and returns its description. */
    public String diff(String action, String itemType, String key, String attr, String oldValue, String newValue) {
        String desc = action + " " + itemType + " " + key + (attr == null ? "" : " " + attr + ": " + oldValue + " -> " + newValue);
        boolean compatible = isCompatible(action, itemType, attr);
        compatibility &= compatible;
        dfs.add(compatible ? desc : desc + " [incompatible]");
        return desc;
    }

    protected abstract boolean isCompatible(String action, String itemType, String attr);
}
