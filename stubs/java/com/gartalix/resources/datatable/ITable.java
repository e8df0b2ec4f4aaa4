// Stand-in for the maker's data-access module (com.gartalix.resources): a feature table.
package com.gartalix.resources.datatable;

import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.dao.IMapDAO;

public interface ITable {
    String getTablename();

    String getIdField();

    String getOriginIdField();

    /** The text column holding each feature's geometry as WKT. */
    String getGeometryField();

    DbDataSource getDataSource();

    IMapDAO mapDao();
}
