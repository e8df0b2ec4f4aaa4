// Stand-in for the maker's data-access module (com.gartalix.resources): a relational data source reached through DriverManager.
package com.gartalix.resources.datasource.db;

import com.gartalix.resources.Constants;
import com.gartalix.resources.sql.jdbc.IJDBCGenericDao;
import com.gartalix.resources.sql.jdbc.JDBCGenericDao;
import com.gartalix.resources.sql.jdbc.Transactions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbDataSource {
    private final String jdbcUrl;
    private final String user;
    private final String password;
    private final Constants.DATA_SOURCE_TYPE dataSourceType;

    public DbDataSource(String jdbcUrl, String user, String password) {
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.password = password;
        if (jdbcUrl.startsWith("jdbc:postgresql:")) {
            dataSourceType = Constants.DATA_SOURCE_TYPE.postgreSQL;
        } else if (jdbcUrl.startsWith("jdbc:kingbase")) {
            dataSourceType = Constants.DATA_SOURCE_TYPE.kingbase;
        } else if (jdbcUrl.startsWith("jdbc:oracle:")) {
            dataSourceType = Constants.DATA_SOURCE_TYPE.oracle;
        } else {
            throw new IllegalArgumentException("unsupported jdbc url: " + jdbcUrl);
        }
    }

    public String getId() {
        return user + "@" + jdbcUrl;
    }

    /** The data set's data source shell resolves to the data source itself. */
    public DbDataSource getBean() {
        return this;
    }

    public Constants.DATA_SOURCE_TYPE getDataSourceType() {
        return dataSourceType;
    }

    /** The connection bound to this thread by {@link Transactions}, or else a new one; hand it back with {@link #release}. */
    public Connection getConnection() throws SQLException {
        Connection bound = Transactions.boundConnection(this);
        return bound != null ? bound : DriverManager.getConnection(jdbcUrl, user, password);
    }

    /** Closes a connection from {@link #getConnection} unless it is the thread-bound one. */
    public void release(Connection conn) {
        if (conn == null || conn == Transactions.boundConnection(this)) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public IJDBCGenericDao genericDao() {
        return new JDBCGenericDao(this);
    }
}
