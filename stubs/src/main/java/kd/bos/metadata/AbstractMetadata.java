// Stand-in for the host platform's form/entity metadata: its id, template parent and items (controls, fields) by id.
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMetadata {
    private String id;
    private String parentId;
    private String inheritPath;
    private final Map<String, Map<String, String>> items = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** Items by id; each item is its element type ("ElementType") and its attributes. */
    public Map<String, Map<String, String>> getItems() {
        return items;
    }
}
