/* Stand-in for the host platform's DataSourceFactory: every route of every account is the one MariaDB schema (kd.bos.stub.Db). */
package kd.bos.db.datasource;

import kd.bos.db.DBType;
import kd.bos.stub.Db;

public class DataSourceFactory {
    public static DBConfig getDBConfig(String tenantId, String routeKey, String accountId) {
        return new DBConfig(DBType.MySQL, Db.schema());
    }
}
