/*
 * Part of the host-platform stand-in: the database connection. Settings (system property, then
 * environment): db.host / DB_HOST (127.0.0.1), db.port / DB_PORT (3306), db.user / DB_USER (root),
 * db.password / DB_PASSWORD (empty), db.name / DB_NAME (kd_msplan). A transaction opened by TX binds
 * one connection to the thread; other calls use the thread's own connection with auto-commit.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Db {
    private static final ThreadLocal<Deque<Connection>> TX = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Connection> OWN = new ThreadLocal<>();
    private static volatile boolean created;

    private Db() {
    }

    public static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v == null || v.isEmpty()) {
            v = System.getenv(key.toUpperCase().replace('.', '_'));
        }
        return v == null || v.isEmpty() ? def : v;
    }

    public static String schema() {
        return setting("db.name", "kd_msplan");
    }

    private static String url(String db) {
        return "jdbc:mariadb://" + setting("db.host", "127.0.0.1") + ":" + setting("db.port", "3306") + "/" + db;
    }

    /** A new connection to the project's database, created on first use. */
    public static Connection open() throws SQLException {
        String user = setting("db.user", "root");
        String pwd = setting("db.password", "");
        if (!created) {
            try (Connection c = DriverManager.getConnection(url(""), user, pwd); Statement st = c.createStatement()) {
                st.execute("CREATE DATABASE IF NOT EXISTS `" + schema() + "` CHARACTER SET utf8mb4");
            }
            created = true;
        }
        return DriverManager.getConnection(url(schema()), user, pwd);
    }

    /** The thread's transaction connection, if any. */
    public static Connection current() {
        return TX.get().peek();
    }

    public static void begin() {
        try {
            Connection c = open();
            c.setAutoCommit(false);
            TX.get().push(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void end(boolean commit) {
        Connection c = TX.get().pop();
        try {
            if (commit) {
                c.commit();
            } else {
                c.rollback();
            }
            c.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    /** Runs work on the thread's transaction connection, or on a connection of its own. */
    public static <T> T with(Work<T> work) {
        try {
            return withOnce(work);
        } catch (IllegalStateException e) {
            if (e.getCause() instanceof SQLException && ((SQLException) e.getCause()).getErrorCode() == 1146 && createSchema(e.getMessage())) {
                return withOnce(work);
            }
            throw e;
        }
    }

    /** Runs the schema shipped as schema/<table>.sql on the classpath for a missing table; false when none ships. */
    private static boolean createSchema(String message) {
        Matcher m = Pattern.compile("Table '[^']*?\\.?([^.']+)' doesn't exist").matcher(message);
        return m.find() && script("schema/" + m.group(1).toLowerCase() + ".sql");
    }

    /** Runs an SQL script shipped on the classpath (statements end with ';'); false when none ships. */
    public static boolean script(String resource) {
        java.io.InputStream in = Db.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return false;
        }
        try (in) {
            for (String sql : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    update(sql);
                }
            }
            return true;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T withOnce(Work<T> work) {
        try {
            Connection c = current();
            if (c == null) {
                c = OWN.get();
                if (c == null || c.isClosed()) {
                    c = open();
                    OWN.set(c);
                }
            }
            return work.run(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int update(String sql, Object... params) {
        String s = translate(sql);
        return with(c -> {
            try (PreparedStatement ps = c.prepareStatement(s)) {
                bind(ps, params);
                return ps.executeUpdate();
            }
        });
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
    }

    private static final Pattern TOP = Pattern.compile("(?i)^(\\s*select\\s+(?:distinct\\s+)?)top\\s+(\\d+)\\s+(.*)$", Pattern.DOTALL);

    /** EXEC p_AlterColumn 'table', 'column', 'type(len)', '', type flag, default (a literal of the default's SQL text). */
    private static final Pattern ALTER_COLUMN = Pattern.compile(
            "(?is)^EXEC\\s+p_AlterColumn\\s+'([^']+)',\\s*'([^']+)',\\s*'([^']+)',\\s*'[^']*',\\s*'?\\d+'?,\\s*('.*')\\s*;?\\s*$");

    /** The platform's SQL translation, for the forms this code uses, onto MariaDB. */
    public static String translate(String sql) {
        String s = sql.trim();
        if (s.startsWith("/*dialect*/")) {
            return s.substring("/*dialect*/".length());
        }
        Matcher m = TOP.matcher(s);
        if (m.matches()) {
            s = m.group(1) + m.group(3) + " LIMIT " + m.group(2);
        }
        s = s.replaceAll("(?i)\\bISNULL\\s*\\(", "IFNULL(");
        s = s.replaceAll("(?i)\\bKSQL_USERTABLES\\b", "(SELECT TABLE_NAME, TABLE_NAME AS KSQL_TABNAME FROM information_schema.TABLES"
                + " WHERE TABLE_SCHEMA = DATABASE()) KSQL_USERTABLES");
        m = ALTER_COLUMN.matcher(s);
        if (m.matches()) {
            String def = m.group(4).trim();
            def = def.substring(1, def.length() - 1).replace("''", "'");
            // NVARCHAR would narrow the column to MariaDB's national (3-byte) character set
            String colType = m.group(3).replaceAll("(?i)^NVARCHAR", "VARCHAR");
            s = "ALTER TABLE `" + m.group(1) + "` MODIFY COLUMN `" + m.group(2) + "` " + colType + " DEFAULT " + def;
        }
        return s;
    }
}
