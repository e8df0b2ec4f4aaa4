// Stand-in for the host platform (com.gartalix.service): an in-memory data set over its data service's table.
package com.gartalix.service.config.vector_service.dataset;

import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.Field;
import com.gartalix.resources.datatable.IField;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.spatial.Constants;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataSet implements IDataSet {
    private final IDataService dataService;
    private final String[] fields;
    private final Map<String, IField> fieldsMap = new LinkedHashMap<>();
    private final Constants.GEO_TYPE geometryType;
    private String filter;

    /** fields are column names of the service's table, geometry column included. */
    public DataSet(IDataService dataService, String[] fields, Constants.GEO_TYPE geometryType) {
        this.dataService = dataService;
        this.fields = fields;
        this.geometryType = geometryType;
        for (String field : fields) {
            fieldsMap.put(field, new Field(field));
        }
    }

    @Override
    public IDataService getDataService() {
        return dataService;
    }

    @Override
    public DbDataSource getDataSource() {
        return dataService.getTable().getDataSource();
    }

    @Override
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public String[] getFieldsArr() {
        return fields;
    }

    @Override
    public Map<String, IField> getFieldsMap() {
        return fieldsMap;
    }

    @Override
    public String getIdField() {
        return dataService.getTable().getIdField();
    }

    @Override
    public String getSpatialField() {
        return dataService.getTable().getGeometryField();
    }

    @Override
    public Constants.GEO_TYPE getGeometryType() {
        return geometryType;
    }

    /** No sort order is set here. */
    @Override
    public String getSortFiled() {
        return null;
    }

    @Override
    public String getSort() {
        return null;
    }
}
