// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): statistics of one tile.
package com.gartalix.gis.vector_cut.screenloction.dataholder;

import java.util.Map;

public interface IMetricsHolder {
    /** Group key (JSON array of the group values) -> {feature count, area sum}. */
    Map<String, double[]> getMetrics();
}
