// Stand-in for the host platform (com.gartalix.service): an in-memory tile cache that records each drop.
package com.gartalix.service.config.vector_service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryTileCache implements ICacheable {
    private final Map<String, Integer> dropCounts = new ConcurrentHashMap<>();

    @Override
    public void drop(String serviceId, String styleId) {
        dropCounts.merge(serviceId, 1, Integer::sum);
    }

    public int getDropCount(String serviceId) {
        return dropCounts.getOrDefault(serviceId, 0);
    }
}
