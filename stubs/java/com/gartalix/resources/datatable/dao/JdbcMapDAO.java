// Stand-in for the maker's data-access module (com.gartalix.resources): IMapDAO running QueryFilter SQL over JDBC.
package com.gartalix.resources.datatable.dao;

import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.ITable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.locationtech.jts.geom.prep.PreparedGeometry;
import org.locationtech.jts.geom.prep.PreparedGeometryFactory;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

public class JdbcMapDAO implements IMapDAO {
    private final ITable table;

    public JdbcMapDAO(ITable table) {
        this.table = table;
    }

    @Override
    public List<Object[]> queryArray(QueryFilter filter, int limit) {
        List<Object[]> rows = new ArrayList<>();
        IScroll<Object[]> scroll = scrollArray(filter, limit > 0 ? Math.min(limit, 1000) : 1000);
        try {
            while ((limit <= 0 || rows.size() < limit) && scroll.hasNext()) {
                rows.add(scroll.next());
            }
        } finally {
            scroll.close();
        }
        return rows;
    }

    /** The query runs on the first hasNext, on this thread's bound connection if there is one. */
    @Override
    public IScroll<Object[]> scrollArray(QueryFilter filter, int fetchSize) {
        return new RowScroll(table.getDataSource(), table.getTablename(), filter, fetchSize);
    }

    private static class RowScroll implements IScroll<Object[]> {
        private final DbDataSource dataSource;
        private final QueryFilter filter;
        private final String sql;
        private final List<Object> params = new ArrayList<>();
        private final int fetchSize;
        private final WKTReader wktReader = new WKTReader();
        private PreparedGeometry area;
        private int skip;
        private int remaining;
        private int width;
        private int geomIndex;
        private Connection conn;
        private PreparedStatement ps;
        private ResultSet rs;
        private boolean restoreAutoCommit;
        private boolean closed;
        private Object[] nextRow;

        RowScroll(DbDataSource dataSource, String tablename, QueryFilter filter, int fetchSize) {
            this.dataSource = dataSource;
            this.filter = filter;
            this.sql = filter.toSql(tablename, params);
            this.fetchSize = fetchSize;
        }

        private void open() throws SQLException, ParseException {
            conn = dataSource.getConnection();
            // PostgreSQL streams by fetch size only inside a transaction.
            if (conn.getAutoCommit()) {
                conn.setAutoCommit(false);
                restoreAutoCommit = true;
            }
            ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(fetchSize);
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            rs = ps.executeQuery();
            String[] outputs = filter.getOutputFieldNames();
            boolean hasOutputs = outputs != null && outputs.length > 0;
            width = hasOutputs ? outputs.length : rs.getMetaData().getColumnCount();
            if (filter.getSpatialWkt() != null) {
                area = PreparedGeometryFactory.prepare(wktReader.read(filter.getSpatialWkt()));
                int pos = hasOutputs ? List.of(outputs).indexOf(filter.getSpatialField()) : -1;
                geomIndex = !hasOutputs ? rs.findColumn(filter.getSpatialField()) : pos >= 0 ? pos + 1 : outputs.length + 1;
                // Paging counts the rows that pass the spatial filter.
                skip = filter.getStart();
                remaining = filter.getLimit() > 0 ? filter.getLimit() : -1;
            } else {
                remaining = -1;
            }
        }

        @Override
        public boolean hasNext() {
            if (nextRow != null) {
                return true;
            }
            if (closed) {
                return false;
            }
            try {
                if (rs == null) {
                    open();
                }
                while (remaining != 0 && rs.next()) {
                    if (area != null) {
                        String wkt = rs.getString(geomIndex);
                        if (wkt == null || !area.intersects(wktReader.read(wkt))) {
                            continue;
                        }
                        if (skip > 0) {
                            skip--;
                            continue;
                        }
                    }
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    if (remaining > 0) {
                        remaining--;
                    }
                    nextRow = row;
                    return true;
                }
            } catch (SQLException | ParseException e) {
                RuntimeException ex = new RuntimeException("scroll failed: " + sql, e);
                try {
                    close();
                } catch (RuntimeException c) {
                    ex.addSuppressed(c);
                }
                throw ex;
            }
            close();
            return false;
        }

        @Override
        public Object[] next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Object[] row = nextRow;
            nextRow = null;
            return row;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            nextRow = null;
            if (conn == null) {
                return;
            }
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
                if (restoreAutoCommit) {
                    conn.commit();
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            } finally {
                dataSource.release(conn);
            }
        }
    }
}
