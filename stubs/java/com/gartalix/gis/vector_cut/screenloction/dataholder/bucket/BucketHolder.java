// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): the stored statistics of one tile (protostuff).
package com.gartalix.gis.vector_cut.screenloction.dataholder.bucket;

import com.gartalix.gis.vector_cut.screenloction.dataholder.IMetricsHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BucketHolder implements IMetricsHolder {
    /** Group key -> {feature count, area sum}. */
    private Map<String, double[]> buckets = new HashMap<>();

    @Override
    public Map<String, double[]> getMetrics() {
        return buckets;
    }

    public static BucketHolder createBucket(IMetricsHolder metrics) {
        BucketHolder holder = new BucketHolder();
        mergeBuckets(holder, metrics);
        return holder;
    }

    public static void mergeBuckets(BucketHolder holder, IMetricsHolder metrics) {
        if (metrics == null) {
            return;
        }
        metrics.getMetrics().forEach((key, m) -> {
            double[] sum = holder.buckets.computeIfAbsent(key, k -> new double[2]);
            sum[0] += m[0];
            sum[1] += m[1];
        });
    }

    public static BucketHolder mergeBucketsList(List<BucketHolder> list) {
        BucketHolder holder = new BucketHolder();
        for (BucketHolder item : list) {
            mergeBuckets(holder, item);
        }
        return holder;
    }
}
