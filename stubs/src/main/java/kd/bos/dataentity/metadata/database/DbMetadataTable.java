/* Stand-in for the host platform's DbMetadataTable: a table of an entity, its key and its link to the parent table. */
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {
    private String name;
    private DbMetadataColumnCollection columns = new DbMetadataColumnCollection(this);
    private DbMetadataColumn primaryKey;
    private DbMetadataRelation parentRelation;
    private DataEntityTypeMap dataEntityTypeMap;
    private boolean subEntry;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    public void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
        this.dataEntityTypeMap = dataEntityTypeMap;
    }

    /** True for the table of an entry's entry. */
    public boolean isSubEntry() {
        return subEntry;
    }

    void setSubEntry(boolean subEntry) {
        this.subEntry = subEntry;
    }
}
