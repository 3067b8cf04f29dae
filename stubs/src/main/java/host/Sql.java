/*
 * Part of the platform stand-in: the in-memory H2 database behind raw SQL. Its schema ships in
 * src/main/resources/schema.sql; the world file's "sql" rows are inserted at the start.
 */
package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Sql {
    private static final Pattern WRITTEN_TABLE =
        Pattern.compile("(?i)^\\s*(?:update|insert\\s+into|delete\\s+from)\\s+([a-z0-9_]+)");
    private static final Set<String> WRITTEN = ConcurrentHashMap.newKeySet();
    private static Connection connection;

    private Sql() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:swc;MODE=MySQL;DB_CLOSE_DELAY=-1");
                try (InputStream in = Sql.class.getResourceAsStream("/schema.sql")) {
                    if (in != null) {
                        for (String stmt : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!stmt.trim().isEmpty()) {
                                try (Statement s = connection.createStatement()) {
                                    s.execute(stmt);
                                }
                            }
                        }
                    }
                }
            }
            return connection;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in database: " + e.getMessage(), e);
        }
    }

    /** Runs a query with ? parameters; rows keyed by the column labels. */
    public static synchronized List<Map<String, Object>> query(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Runs a statement with ? parameters and returns the count of rows changed. */
    public static synchronized int update(String sql, Object[] params) {
        Matcher m = WRITTEN_TABLE.matcher(sql);
        if (m.find()) {
            WRITTEN.add(m.group(1).toUpperCase());
        }
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : p);
            }
        }
        return ps;
    }

    /** Tables written by statements since the start, with their rows, for the launcher's output. */
    public static Map<String, List<Map<String, Object>>> written() {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String table : new TreeSet<>(WRITTEN)) {
            out.put(table, query("select * from " + table, null));
        }
        return out;
    }

    /** Forgets which tables were written, so that the launcher lists only what the call writes. */
    public static void clearWritten() {
        WRITTEN.clear();
    }

    public static synchronized void reset() {
        try {
            if (connection != null) {
                try (Statement s = connection.createStatement()) {
                    s.execute("drop all objects");
                }
                connection.close();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        connection = null;
        WRITTEN.clear();
    }
}
