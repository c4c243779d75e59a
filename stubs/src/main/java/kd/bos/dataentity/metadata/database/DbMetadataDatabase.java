/* Stand-in for the host platform's DbMetadataDatabase: the tables an entity type is stored in. */
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {
    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}
