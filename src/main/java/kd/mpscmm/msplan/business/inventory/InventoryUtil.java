package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Inventory level helpers.
 */
public class InventoryUtil {

    private static final String DIMENSION = "msplan_invdimension";

    /**
     * Reads an inventory dimension (msplan_invdimension) by its id: one entry row per dimension
     * entity, in row order.
     */
    public static InventoryDimension getDimension(Object dimensionId) {
        // Loaded through the platform cache rather than read fresh.
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, DIMENSION);
        InventoryDimension dim = new InventoryDimension();
        for (DynamicObject row : dimension.getDynamicObjectCollection("entryentity")) {
            DynamicObject entity = row.getDynamicObject("dimentity");
            // Rows with no dimension entity are skipped. The entity's number becomes the key and
            // its name the display name.
            if (entity != null) {
                dim.addEntity(entity.getString("number"), entity.getString("name"));
            }
        }
        return dim;
    }
}
