/* Stand-in for the host platform's EntityMetadata: an entity's design metadata, the entity first, then its entries; read from XML, its items. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final MainEntityType type;
    private final List<Entity<?, ?>> entitys = new ArrayList<>();

    public EntityMetadata() {
        this.type = null;
    }

    public EntityMetadata(MainEntityType type) {
        this.type = type;
        entitys.add(type instanceof BillEntityType ? new BillEntity(type) : new Entity<Object, Object>(type));
        add(type);
    }

    private void add(DynamicObjectType parent) {
        for (IDataEntityProperty p : parent.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                entitys.add(new Entity<Object, Object>(item));
                add(item);
            }
        }
    }

    public String getDBRouteKey() {
        return type.getDBRouteKey();
    }

    public List<Entity<?, ?>> getEntitys() {
        return entitys;
    }
}
