// Stand-in for the host platform (com.gartalix.service): the vector service registry, kept in memory in insertion order.
package com.gartalix.service.manager.vector_service;

import com.gartalix.resources.command.QueryFilter;
import com.gartalix.service.config.vector_service.IVectorService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VectorServiceManager implements IVectorServiceManager {
    private final Map<String, IVectorService> services = new LinkedHashMap<>();

    /** Every registered service; the in-memory registry has no columns for the filter's conditions. */
    @Override
    public synchronized List<IVectorService> list(QueryFilter filter) {
        return new ArrayList<>(services.values());
    }

    /** Saves the service, adding it when its id is new. */
    @Override
    public synchronized void update(IVectorService vectorService) {
        services.put(vectorService.getId(), vectorService);
    }
}
