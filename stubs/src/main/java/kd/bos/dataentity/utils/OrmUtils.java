/* Stand-in for the host platform's OrmUtils: deep copy of a data entity. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A copy of the entity with its entries; with clearPrimaryKeyValue the copy and its rows get no keys. */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject((DynamicObjectType) type);
        // onlyDbProperty is ignored here, where the platform copies only properties stored in the
        // database.
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection to = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    to.add((DynamicObject) clone(row, ((DynamicCollectionProperty) p).getItemType(), onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!(clearPrimaryKeyValue && p == type.getPrimaryKey())) {
                copy.set(p.getName(), source.get(p.getName()));
            }
        }
        return copy;
    }
}
