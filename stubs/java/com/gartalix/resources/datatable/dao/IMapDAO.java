// Stand-in for the maker's data-access module (com.gartalix.resources): reads a table's rows as arrays.
package com.gartalix.resources.datatable.dao;

import com.gartalix.resources.command.QueryFilter;

import java.util.List;

public interface IMapDAO {
    /** At most {@code limit} rows of the filter's output fields, in their order. */
    List<Object[]> queryArray(QueryFilter filter, int limit);

    /** All rows of the filter's output fields, fetched {@code fetchSize} at a time. */
    IScroll<Object[]> scrollArray(QueryFilter filter, int fetchSize);
}
