// Stand-in for the maker's data-access module (com.gartalix.resources): a table of a relational data source.
package com.gartalix.resources.datatable;

import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.dao.IMapDAO;
import com.gartalix.resources.datatable.dao.JdbcMapDAO;

public class DbTable implements ITable {
    private final DbDataSource dataSource;
    private final String tablename;
    private final String idField;
    private final String geometryField;

    public DbTable(DbDataSource dataSource, String tablename, String idField, String geometryField) {
        this.dataSource = dataSource;
        this.tablename = tablename;
        this.idField = idField;
        this.geometryField = geometryField;
    }

    @Override
    public String getTablename() {
        return tablename;
    }

    @Override
    public String getIdField() {
        return idField;
    }

    /** The id column as named in the database; this stand-in has no field aliases. */
    @Override
    public String getOriginIdField() {
        return idField;
    }

    @Override
    public String getGeometryField() {
        return geometryField;
    }

    @Override
    public DbDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public IMapDAO mapDao() {
        return new JdbcMapDAO(this);
    }
}
