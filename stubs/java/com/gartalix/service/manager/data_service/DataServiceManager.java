// Stand-in for the host platform (com.gartalix.service): the data service registry, kept in memory.
package com.gartalix.service.manager.data_service;

import com.gartalix.service.config.data_service.IDataService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataServiceManager {
    private final Map<String, IDataService> services = new ConcurrentHashMap<>();

    public IDataService get(String id) {
        return services.get(id);
    }

    /** Saves the service, adding it when its id is new. */
    public void update(IDataService dataService) {
        services.put(dataService.getId(), dataService);
    }
}
