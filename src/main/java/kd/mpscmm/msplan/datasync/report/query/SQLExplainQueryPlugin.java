/*
 * Runs diagnostic queries against a chosen database route for a report: depending on the filter's
 * type value, it explains a statement, lists a table's indexes, reports its disk size, lists its
 * columns or lists its partitions. query dispatches to one private method per type. Each of those
 * methods returns a DataSet and stores that set's RowMeta in the rowMeta field. getColumns later
 * reads rowMeta to build one text column per field, so it must run after query on the same
 * instance. Every method reads the route from the filter's dbroutekey value and the statement or
 * table name from its sql value.
 */
package kd.mpscmm.msplan.datasync.report.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;

import org.apache.log4j.Logger;

public class SQLExplainQueryPlugin extends AbstractReportListDataPlugin {
    private static Logger logger = Logger.getLogger(SQLExplainQueryPlugin.class);

    /**
     * Column layout of the last successful query; after a failure it is null, and getColumns then
     * adds no columns.
     */
    protected RowMeta rowMeta;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        FilterInfo filter = queryParam.getFilter();
        String type = filter.getString("type");
        try {
            // A null type makes the switch throw NullPointerException, which the catch below
            // handles like any other failure; a type that matches no case falls through to the
            // empty result and leaves rowMeta as it was.
            switch (type) {
                case "executeplan": // sql执行计划
                    return querySQLPlanUsage(queryParam);
                case "index": // sql使用索引情况
                    return queryIndexUsage(queryParam);
                case "disk": // 表占用磁盘空间
                    return queryDiskUsage(queryParam);
                case "column": // 查询表已有字段
                    return queryColumnUsage(queryParam);
                case "distribution": // 查询表在磁盘上的分布情况
                    return queryDiskDistributionUsage(queryParam);
            }
        } catch (Throwable err) {
            logger.error("数据查询失败", err);
            // Clearing rowMeta keeps getColumns from describing the columns of an earlier query
            // after this one failed.
            rowMeta = null;
        }
        // Reached on failure or an unknown type: a data set with no fields and no rows.
        return Algo.create(SyncDataListQueryPlugin.class.getName()).createDataSetBuilder(new RowMeta(new Field[]{})).build();
    }

    private DataSet querySQLPlanUsage(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String dbRouteKey = filter.getString("dbroutekey");
        String sql = filter.getString("sql");
        // The pattern is case-insensitive and spans lines; the text must start with one of the
        // listed keywords as a whole word and may hold a semicolon only as its last non-space
        // character, e.g. "select * from t;" passes while "select 1; select 2" and null are
        // rejected, and the rejection surfaces through query's catch.
        if (sql == null || !sql.matches("(?is)\\s*(select|insert|update|delete|replace|with)\\b[^;]*;?\\s*")) {
            throw new IllegalArgumentException("sql must be a single explainable statement");
        }
        // The explain result's shape depends on the database, so the handler builds the row layout
        // from the result metadata rather than from a fixed list.
        return DB.query(new DBRoute(dbRouteKey), "/*dialect*/explain " + sql, new ResultSetHandler<DataSet>() {
            @Override
            public DataSet handle(ResultSet rs) throws Exception {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                List<Field> fields = new ArrayList<>(count);
                // Every column is declared as a string whatever its database type, so any value
                // can be shown as text.
                for (int i = 1; i <= count; i++) {
                    String colLabel = meta.getColumnLabel(i);
                    fields.add(new Field(colLabel, DataType.StringType));
                }
                // Assigning rowMeta inside the handler is what hands this result's column layout
                // to getColumns.
                DataSetBuilder builder = Algo.create(SQLExplainQueryPlugin.class.getName()).createDataSetBuilder(rowMeta = new RowMeta(fields.toArray(new Field[0])));
                while (rs.next()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String colLabel = meta.getColumnLabel(i);
                        // String.valueOf turns a SQL NULL into the text null rather than an empty
                        // cell.
                        row[i - 1] = String.valueOf(rs.getObject(colLabel));
                    }
                    builder.append(row);
                }
                return builder.build();
            }
        });
    }

    private DataSet queryIndexUsage(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String dbRouteKey = filter.getString("dbroutekey");
        String sql = filter.getString("sql");
        // Here the sql filter value is a table name, not a statement, and it is passed through
        // quoteIdentifier so it forms only a quoted identifier, e.g. db.orders becomes
        // `db`.`orders`.
        return DB.query(new DBRoute(dbRouteKey), "/*dialect*/show index from " + quoteIdentifier(sql), new ResultSetHandler<DataSet>() {
            @Override
            public DataSet handle(ResultSet rs) throws Exception {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                List<Field> fields = new ArrayList<>(count);
                for (int i = 1; i <= count; i++) {
                    String colLabel = meta.getColumnLabel(i);
                    fields.add(new Field(colLabel, DataType.StringType));
                }
                DataSetBuilder builder = Algo.create(SQLExplainQueryPlugin.class.getName()).createDataSetBuilder(rowMeta = new RowMeta(fields.toArray(new Field[0])));
                while (rs.next()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String colLabel = meta.getColumnLabel(i);
                        row[i - 1] = String.valueOf(rs.getObject(colLabel));
                    }
                    builder.append(row);
                }
                return builder.build();
            }
        });
    }

    private DataSet queryDiskUsage(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String dbRouteKey = filter.getString("dbroutekey");
        RequestContext rc = RequestContext.get();
        // The schema comes from the data source configuration for the current tenant, account and
        // route, so the lookup targets that route's database.
        DBConfig dbCfg = DataSourceFactory.getDBConfig(rc.getTenantId(), dbRouteKey, rc.getAccountId());
        String tableName = filter.getString("sql");
        String sql = "/*dialect*/SELECT TABLE_NAME AS '表名',";
        // Row counts are shown in units of ten thousand and sizes in gigabytes, e.g. TABLE_ROWS
        // 125000 gives 12.50 万行 and DATA_LENGTH 3221225472 bytes gives 3.00 GB; the aliases become
        // field names and so the column captions.
        sql += " CONCAT(ROUND(TABLE_ROWS/10000, 2), ' 万行') AS '行数',";
        sql += " CONCAT(ROUND(DATA_LENGTH/(1024*1024*1024), 2), ' GB') AS '表空间',";
        sql += " CONCAT(ROUND(INDEX_LENGTH/(1024*1024*1024), 2), ' GB') AS '索引空间',";
        sql += " CONCAT(ROUND((DATA_LENGTH+INDEX_LENGTH)/(1024*1024*1024),2),' GB') AS'总空间'";
        sql += " FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY TABLE_ROWS DESC;";
        // Schema and table name are bound as parameters rather than joined into the text; the
        // exact table name must match.
        return DB.query(new DBRoute(dbRouteKey), sql, new Object[]{dbCfg.getSchema(), tableName}, new ResultSetHandler<DataSet>() {
            @Override
            public DataSet handle(ResultSet rs) throws Exception {
                ResultSetMetaData meta = rs.getMetaData();
                int count = meta.getColumnCount();
                List<Field> fields = new ArrayList<>(count);
                for (int i = 1; i <= count; i++) {
                    String colLabel = meta.getColumnLabel(i);
                    fields.add(new Field(colLabel, DataType.StringType));
                }
                DataSetBuilder builder = Algo.create(SQLExplainQueryPlugin.class.getName()).createDataSetBuilder(rowMeta = new RowMeta(fields.toArray(new Field[0])));
                while (rs.next()) {
                    Object[] row = new Object[fields.size()];
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        String colLabel = meta.getColumnLabel(i);
                        row[i - 1] = String.valueOf(rs.getObject(colLabel));
                    }
                    builder.append(row);
                }
                return builder.build();
            }
        });
    }

    private DataSet queryColumnUsage(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String dbRouteKey = filter.getString("dbroutekey");
        String tableName = filter.getString("sql");
        RequestContext rc = RequestContext.get();
        DBConfig dbCfg = DataSourceFactory.getDBConfig(rc.getTenantId(), dbRouteKey, rc.getAccountId());
        String sql = "SELECT COLUMN_NAME, ISNULL(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) AS 'DATA_LENGTH', DATA_TYPE";
        sql += ", NUMERIC_PRECISION as 'DATA_PRECISION', NUMERIC_SCALE as 'DATA_SCALE' FROM information_schema.columns WHERE";
        sql += " TABLE_SCHEMA=? AND (TABLE_NAME = ? OR TABLE_NAME = ?)";
        // The table name is tried only in upper and lower case, e.g. T_Abc is looked up as T_ABC
        // or t_abc, so a mixed-case stored name is not found; a null name throws, which query
        // catches.
        DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sql, new Object[]{dbCfg.getSchema(), tableName.toUpperCase(), tableName.toLowerCase()});
        // rowMeta is taken from the result as is, so fields keep their database types; getColumns
        // still renders them as text.
        rowMeta = ds.getRowMeta();
        return ds;
    }

    private DataSet queryDiskDistributionUsage(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String dbRouteKey = filter.getString("dbroutekey");
        String tableName = filter.getString("sql");
        RequestContext rc = RequestContext.get();
        DBConfig dbCfg = DataSourceFactory.getDBConfig(rc.getTenantId(), dbRouteKey, rc.getAccountId());
        // One row per partition or subpartition of the table, with its method, expression,
        // description and row count.
        String sql = "SELECT PARTITION_NAME,PARTITION_METHOD,PARTITION_EXPRESSION,PARTITION_DESCRIPTION,TABLE_ROWS,SUBPARTITION_NAME,"
                + "SUBPARTITION_METHOD,SUBPARTITION_EXPRESSION FROM information_schema.PARTITIONS "
                + "WHERE TABLE_SCHEMA=? AND (TABLE_NAME=? OR TABLE_NAME = ?);";
        // Uses the same upper-or-lower-case name rule as the column query.
        DataSet ds = DB.queryDataSet(this.getClass().getName(), new DBRoute(dbRouteKey), sql, new Object[]{dbCfg.getSchema(), tableName.toUpperCase(), tableName.toLowerCase()});
        rowMeta = ds.getRowMeta();
        return ds;
    }

    /**
     * Trims the whole name, splits it on dots, wraps each part in backticks and doubles any
     * backtick inside a part, e.g. " a.b`c " becomes `a`.`b``c`; the -1 limit keeps empty parts,
     * so "a." becomes `a`.``, and a null name throws NullPointerException.
     */
    private static String quoteIdentifier(String name) {
        String[] parts = name.trim().split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('`').append(parts[i].replace("`", "``")).append('`');
        }
        return sb.toString();
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        // Appends one column per rowMeta field to the given list, or to a new list when none is
        // given, using the field name as both key and caption and showing each field as text with
        // zero values visible; with no rowMeta the list comes back unchanged.
        if (reportColumns == null) {
            reportColumns = new ArrayList<>();
        }
        if (rowMeta == null) {
            return reportColumns;
        }
        int len = rowMeta.getFieldCount();
        for (int i = 0; i < len; i++) {
            Field field = rowMeta.getField(i);
            ReportColumn endRpt = new ReportColumn();
            endRpt.setCaption(new LocaleString(field.getName()));
            endRpt.setFieldKey(field.getName());
            endRpt.setZeroShow(true);
            endRpt.setFieldType("text");
            endRpt.setScale(10);
            reportColumns.add(endRpt);
        }
        return reportColumns;
    }

}
