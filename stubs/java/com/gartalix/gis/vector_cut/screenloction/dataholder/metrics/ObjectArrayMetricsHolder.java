// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): statistics of one tile keyed by group values.
package com.gartalix.gis.vector_cut.screenloction.dataholder.metrics;

import com.alibaba.fastjson.JSON;
import com.gartalix.gis.vector_cut.screenloction.dataholder.IMetricsHolder;

import java.util.HashMap;
import java.util.Map;

public class ObjectArrayMetricsHolder implements IMetricsHolder {
    private final Map<String, double[]> metrics = new HashMap<>();

    /** Counts one feature piece of the group with its area; the key is the JSON array of the values as strings. */
    public void add(Object[] groupValues, double area) {
        String[] key = new String[groupValues.length];
        for (int i = 0; i < key.length; i++) {
            key[i] = groupValues[i] == null ? "" : groupValues[i].toString();
        }
        double[] m = metrics.computeIfAbsent(JSON.toJSONString(key), k -> new double[2]);
        m[0] += 1;
        m[1] += area;
    }

    @Override
    public Map<String, double[]> getMetrics() {
        return metrics;
    }
}
