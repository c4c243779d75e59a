/* Stand-in for the host platform's DB: raw SQL on MariaDB, after the platform's SQL translation. */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.stub.Db;
import kd.bos.stub.Store;

public class DB {
    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String s = Db.translate(sql);
        return Db.with(c -> {
            if (params == null || params.length == 0) {
                try (Statement st = c.createStatement()) {
                    return st.execute(s);
                }
            }
            try (PreparedStatement ps = c.prepareStatement(s)) {
                Db.bind(ps, params);
                return ps.execute();
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        String s = Db.translate(sql);
        return Db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(s)) {
                for (Object[] params : paramsList) {
                    Db.bind(ps, params);
                    ps.addBatch();
                }
                return paramsList.isEmpty() ? new int[0] : ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String s = Db.translate(sql);
        return Db.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(s)) {
                Db.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                } catch (java.sql.SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            List<String> labels = new ArrayList<>();
            List<Object[]> rows = Store.readAll(rs, labels);
            Field[] fields = new Field[labels.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(labels.get(i), typeOf(rs.getMetaData().getColumnType(i + 1)));
                for (Object[] row : rows) {
                    row[i] = value(row[i]);
                }
            }
            return DataSet.of(new RowMeta(fields), rows);
        });
    }

    private static Object value(Object v) {
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new java.util.Date(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.math.BigInteger) {
            return ((java.math.BigInteger) v).longValue();
        }
        return v;
    }

    private static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return DataType.IntegerType;
            case java.sql.Types.BIGINT: return DataType.LongType;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return DataType.BigDecimalType;
            case java.sql.Types.DOUBLE: case java.sql.Types.FLOAT: case java.sql.Types.REAL: return DataType.DoubleType;
            case java.sql.Types.DATE: return DataType.DateType;
            case java.sql.Types.TIMESTAMP: return DataType.TimestampType;
            case java.sql.Types.BOOLEAN: case java.sql.Types.BIT: return DataType.BooleanType;
            default: return DataType.StringType;
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "SELECT COUNT(1) FROM information_schema.tables WHERE table_schema = DATABASE() AND LOWER(table_name) = ?",
                new Object[] {table.toLowerCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
