/* Stand-in for the host platform's DbMetadataColumnCollection: the columns of one table. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    private static final long serialVersionUID = 1L;
    private final transient DbMetadataTable table;

    public DbMetadataColumnCollection(DbMetadataTable table) {
        this.table = table;
    }

    @Override
    public boolean add(DbMetadataColumn col) {
        col.setTable(table);
        return super.add(col);
    }
}
