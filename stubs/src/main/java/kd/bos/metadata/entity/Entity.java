/* Stand-in for the host platform's Entity design metadata: the entity or an entry, its table and its fields. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.commonfield.Field;

public class Entity<T, I> extends EntityItem<T> {
    private final DynamicObjectType type;
    private final List<EntityItem<?>> items = new ArrayList<>();

    Entity(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey()) {
                items.add(new Field<>(p.getAlias(), p instanceof TextProp ? "VARCHAR(100)" : "BIGINT"));
            } else if (p instanceof FieldProp) {
                items.add(new Field<>(p.getAlias(), ((FieldProp) p).getColumnType()));
            } else if (p instanceof BasedataProp) {
                items.add(new Field<>(p.getAlias(), ((BasedataProp) p).getColumnType()));
            } else if (!(p instanceof DynamicCollectionProperty)) {
                items.add(new Field<>(p.getAlias(), "VARCHAR(255)"));
            }
        }
    }

    public String getTableName() {
        return type.getAlias();
    }

    public void setTableName(String tableName) {
        type.setAlias(tableName);
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    public List<SplitTable> getSplitTables() {
        return new ArrayList<>();
    }

    /** The column of the key. */
    public String getPkFieldName() {
        return type.getPrimaryKey().getAlias();
    }

    /** The column of the parent's key, for an entry. */
    public String getParentPkFieldName() {
        return type.getParent() == null ? null : ((DynamicObjectType) type.getParent()).getPrimaryKey().getAlias();
    }

    /** The entity type as the metadata now describes it (with its tables as named here). */
    public DynamicObjectType buildDataEntityType() {
        return type;
    }
}
