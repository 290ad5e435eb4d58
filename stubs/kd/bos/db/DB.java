/*
 * Stand-in for the host platform's database access. It runs each statement for real through JDBC:
 * the URL is the system property kd.db.url, by default an in-memory H2 database named after the
 * route key that stays open between calls.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

public final class DB {

    public static final String URL_PROPERTY = "kd.db.url";

    private DB() {
    }

    /**
     * Each param is a SqlParameter, bound with its type, or a plain value; params may be null.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = connect(route); PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Runs the statement once for each parameter row, in one batch.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(route); PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    private static Connection connect(DBRoute route) throws SQLException {
        String url = System.getProperty(URL_PROPERTY, "jdbc:h2:mem:" + route.getRouteKey() + ";DB_CLOSE_DELAY=-1");
        return DriverManager.getConnection(url);
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] instanceof SqlParameter) {
                SqlParameter parameter = (SqlParameter) params[i];
                ps.setObject(i + 1, parameter.getValue(), parameter.getDbType());
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }
}
