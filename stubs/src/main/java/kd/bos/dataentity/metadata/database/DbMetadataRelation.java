/* Stand-in for the host platform's DbMetadataRelation: an entry table's link to its parent table. */
package kd.bos.dataentity.metadata.database;

public class DbMetadataRelation {
    private final DbMetadataTable parentTable;
    private final DbMetadataColumn childColumn;

    public DbMetadataRelation(DbMetadataTable parentTable, DbMetadataColumn childColumn) {
        this.parentTable = parentTable;
        this.childColumn = childColumn;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }

    /** The column of the child table that holds the parent's key. */
    public DbMetadataColumn getChildColumn() {
        return childColumn;
    }
}
