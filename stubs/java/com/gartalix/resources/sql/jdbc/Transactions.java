// Stand-in for the maker's data-access module (com.gartalix.resources): binds one connection per data source to the current thread.
package com.gartalix.resources.sql.jdbc;

import com.gartalix.resources.datasource.db.DbDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Transactions {
    private static final ThreadLocal<Map<String, Bound>> BOUND = ThreadLocal.withInitial(HashMap::new);

    private static class Bound {
        final Connection conn;
        int depth = 1;

        Bound(Connection conn) {
            this.conn = conn;
        }
    }

    public static Connection boundConnection(DbDataSource ds) {
        Bound b = BOUND.get().get(ds.getId());
        return b == null ? null : b.conn;
    }

    /** Binds a connection (auto-commit) to this thread; calls nest until the matching release. */
    public static void useSingleConnectionInThread(DbDataSource ds) {
        try {
            bind(ds);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Binds a connection to this thread and starts a transaction on it. */
    public static void begin(DbDataSource ds) throws SQLException {
        bind(ds).setAutoCommit(false);
    }

    /** Commits the thread's transaction and releases the binding. */
    public static void commit(DbDataSource ds) throws SQLException {
        Bound b = BOUND.get().get(ds.getId());
        if (b == null) {
            return;
        }
        try {
            if (!b.conn.getAutoCommit()) {
                b.conn.commit();
            }
        } finally {
            unbind(ds);
        }
    }

    public static void connectionInThreadRelease(DbDataSource ds) {
        try {
            unbind(ds);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static Connection bind(DbDataSource ds) throws SQLException {
        Map<String, Bound> map = BOUND.get();
        Bound b = map.get(ds.getId());
        if (b != null) {
            b.depth++;
            return b.conn;
        }
        Connection conn = ds.getConnection();
        map.put(ds.getId(), new Bound(conn));
        return conn;
    }

    private static void unbind(DbDataSource ds) throws SQLException {
        Map<String, Bound> map = BOUND.get();
        Bound b = map.get(ds.getId());
        if (b == null || --b.depth > 0) {
            return;
        }
        map.remove(ds.getId());
        if (map.isEmpty()) {
            BOUND.remove();
        }
        b.conn.close();
    }
}
