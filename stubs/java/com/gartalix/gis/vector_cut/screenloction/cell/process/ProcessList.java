// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): process-wide cache shared by the cutter cells.
package com.gartalix.gis.vector_cut.screenloction.cell.process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class ProcessList {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    /** The value cached under key, computed by loader on first use. */
    @SuppressWarnings("unchecked")
    public static <T> T cached(String key, Function<String, T> loader) {
        return (T) CACHE.computeIfAbsent(key, loader);
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
