/*
 * Stand-in for the host platform's DataEntityTypeMap: maps an entity type onto its tables, as the ORM
 * stand-in (kd.bos.stub.Store) stores it: the entity's table, then each entry's table after its parent
 * (key, parent key column, one column per field).
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataEntityTypeMap {
    private final DynamicObjectType type;

    private DataEntityTypeMap(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * Unlike the platform, this stub gives fields with a table group no extra table, and it maps
     * dbIgnore properties to columns too: each non-collection field becomes a column of its
     * entity's own table.
     */
    public static DataEntityTypeMap Build(DynamicObjectType type, RefObject<DbMetadataDatabase> database) {
        database.argvalue = new DbMetadataDatabase();
        DataEntityTypeMap map = new DataEntityTypeMap(type);
        add(database.argvalue, map, type, null, 0);
        return map;
    }

    private static void add(DbMetadataDatabase db, DataEntityTypeMap map, DynamicObjectType type, DbMetadataTable parent, int level) {
        DbMetadataTable table = new DbMetadataTable();
        table.setName(type.getAlias());
        table.setDataEntityTypeMap(map);
        table.setSubEntry(level > 1);
        DbMetadataColumn pk = column((DynamicProperty) type.getPrimaryKey(), false);
        table.setPrimaryKey(pk);
        table.getColumns().add(pk);
        if (parent != null) {
            DbMetadataColumn fk = new DbMetadataColumn(parent.getPrimaryKey().getName(), parent.getPrimaryKey().getClrType(), false);
            table.getColumns().add(fk);
            table.setParentRelation(new DbMetadataRelation(parent, fk));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && p != type.getPrimaryKey()) {
                table.getColumns().add(column((DynamicProperty) p, true));
            }
        }
        db.getTables().add(table);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                add(db, map, ((DynamicCollectionProperty) p).getItemType(), table, level + 1);
            }
        }
    }

    private static DbMetadataColumn column(DynamicProperty p, boolean enableNull) {
        return new DbMetadataColumn(p.getAlias(), p.getPropertyType(), enableNull);
    }
}
