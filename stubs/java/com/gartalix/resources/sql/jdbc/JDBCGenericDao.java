// Stand-in for the maker's data-access module (com.gartalix.resources): IJDBCGenericDao over a DbDataSource's connections.
package com.gartalix.resources.sql.jdbc;

import com.gartalix.resources.datasource.db.DbDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JDBCGenericDao implements IJDBCGenericDao {
    private final DbDataSource dataSource;

    public JDBCGenericDao(DbDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<Map<String, Object>> queryBySql(String sql, Object[] params) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params, null);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<Map<String, Object>> rows = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            row.put(meta.getColumnLabel(i), rs.getObject(i));
                        }
                        rows.add(row);
                    }
                    return rows;
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("query failed: " + sql, e);
        } finally {
            dataSource.release(conn);
        }
    }

    @Override
    public int doExecuteSql(String sql, Object[] params, int[] sqlTypes) {
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                bind(ps, params, sqlTypes);
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        } catch (SQLException e) {
            throw new RuntimeException("execute failed: " + sql, e);
        } finally {
            dataSource.release(conn);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params, int[] sqlTypes) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            if (sqlTypes != null) {
                ps.setObject(i + 1, params[i], sqlTypes[i]);
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }
}
