/* Stand-in for the host platform's BillEntity design metadata. */
package kd.bos.metadata.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntity extends Entity<Object, Object> {
    BillEntity(DynamicObjectType type) {
        super(type);
    }
}
