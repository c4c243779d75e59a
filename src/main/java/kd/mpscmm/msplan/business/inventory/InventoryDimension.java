package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dimension of an inventory level: the base data entities its rows are kept by, in order. Each
 * entity name is also the key of the row field that holds it (bos_org, bd_material, ...).
 */
public class InventoryDimension {

    private static final String MATERIAL = "bd_material";

    private static final String MATERIAL_GROUP = "bd_materialgroup";

    /**
     * Insertion order is kept and serves as the dimension order. Adding an entity again updates
     * its name but keeps its first position.
     */
    private final Map<String, String> entityToNameMap = new LinkedHashMap<>(8);

    public void addEntity(String entityName, String name) {
        entityToNameMap.put(entityName, name);
    }

    /**
     * Returns a copy, so changing it leaves the dimension as is.
     */
    public List<String> getEntityNames() {
        return new ArrayList<>(entityToNameMap.keySet());
    }

    /**
     * Entity name to its display name, in dimension order.
     */
    public Map<String, String> getEntityToNameMap() {
        // Unlike getEntityNames, this is the live map, so changes to it affect the dimension.
        return entityToNameMap;
    }

    /**
     * Whether the dimension holds both the material and the material group.
     */
    public boolean hasMtAndGrp() {
        return entityToNameMap.containsKey(MATERIAL) && entityToNameMap.containsKey(MATERIAL_GROUP);
    }
}
