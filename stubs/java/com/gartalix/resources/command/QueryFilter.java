// Stand-in for the maker's data-access module (com.gartalix.resources): a table query (fields, SQL conditions, order, paging, spatial filter).
package com.gartalix.resources.command;

import java.util.ArrayList;
import java.util.List;

public class QueryFilter {
    public enum SORT { ASC, DESC }

    private String[] outputFieldNames;
    private String where;
    private final List<String> orders = new ArrayList<>();
    private String spatialField;
    private String spatialWkt;
    private int start;
    private int limit;

    public void setOutputFieldNames(String[] outputFieldNames) {
        this.outputFieldNames = outputFieldNames;
    }

    public String[] getOutputFieldNames() {
        return outputFieldNames;
    }

    public void addSQL(String sql) {
        addSQL(sql, Constants.RELATION.AND);
    }

    public void addSQL(String sql, Constants.RELATION relation) {
        if (sql == null || sql.trim().isEmpty()) {
            return;
        }
        where = where == null ? "(" + sql + ")" : "(" + where + " " + relation.name().toLowerCase() + " (" + sql + "))";
    }

    /** The string is taken as a SQL condition and ANDed in; the type code is not used. */
    public void addQueryFilterStr(String filterStr, int type) {
        addSQL(filterStr, Constants.RELATION.AND);
    }

    public void addSorted(String field, SORT sort) {
        orders.add(field + " " + sort.name());
    }

    /** Rows whose WKT in {@code geometryField} does not intersect {@code wkt} are dropped after the query. */
    public void setSpatialFilter(String geometryField, String wkt) {
        this.spatialField = geometryField;
        this.spatialWkt = wkt;
    }

    public String getSpatialField() {
        return spatialField;
    }

    public String getSpatialWkt() {
        return spatialWkt;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Builds the select; paging goes into {@code params} as limit/offset values. With a spatial filter
     * the geometry field is appended as a last column when not an output field, and paging is left
     * to the reader, which pages over the rows that pass the filter.
     */
    public String toSql(String tableName, List<Object> params) {
        List<String> fields = new ArrayList<>();
        if (outputFieldNames != null) {
            fields.addAll(List.of(outputFieldNames));
        }
        if (spatialWkt != null && !fields.contains(spatialField)) {
            fields.add(spatialField);
        }
        StringBuilder sql = new StringBuilder("select ").append(fields.isEmpty() ? "*" : String.join(", ", fields))
                .append(" from ").append(tableName);
        if (where != null) {
            sql.append(" where ").append(where);
        }
        if (!orders.isEmpty()) {
            sql.append(" order by ").append(String.join(", ", orders));
        }
        if (spatialWkt == null) {
            if (limit > 0) {
                sql.append(" limit ?");
                params.add(limit);
            }
            if (start > 0) {
                sql.append(" offset ?");
                params.add(start);
            }
        }
        return sql.toString();
    }
}
