/* Stand-in for the host platform's DBConfig: the database type and schema behind a route. */
package kd.bos.db.datasource;

import kd.bos.db.DBType;

public class DBConfig {
    private final DBType dbType;
    private final String schema;

    DBConfig(DBType dbType, String schema) {
        this.dbType = dbType;
        this.schema = schema;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getSchema() {
        return schema;
    }
}
