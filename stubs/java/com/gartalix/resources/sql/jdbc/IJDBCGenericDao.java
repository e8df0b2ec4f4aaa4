// Stand-in for the maker's data-access module (com.gartalix.resources): plain SQL over a data source.
package com.gartalix.resources.sql.jdbc;

import java.util.List;
import java.util.Map;

public interface IJDBCGenericDao {
    /** Rows as column label -> value maps; {@code params} may be null. */
    List<Map<String, Object>> queryBySql(String sql, Object[] params);

    /** Runs an update or statement; {@code sqlTypes} (java.sql.Types per parameter) may be null. Returns the update count. */
    int doExecuteSql(String sql, Object[] params, int[] sqlTypes);
}
