// Stand-in for the host platform (com.gartalix.service): the features of a data service a layer level draws.
package com.gartalix.service.config.vector_service.dataset;

import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.IField;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.spatial.Constants;

import java.util.Map;

public interface IDataSet {
    IDataService getDataService();

    DbDataSource getDataSource();

    /** SQL condition on the table, or null for all rows. */
    String getFilter();

    /** Field names carried into tiles, geometry field included. */
    String[] getFieldsArr();

    Map<String, IField> getFieldsMap();

    String getIdField();

    String getSpatialField();

    Constants.GEO_TYPE getGeometryType();

    /** Field to sort by, or null. */
    String getSortFiled();

    /** "ASC" or "DESC". */
    String getSort();
}
