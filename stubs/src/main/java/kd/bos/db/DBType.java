/* Stand-in for the host platform's DBType. */
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, SQLServer, PostgreSQL
}
