// Stand-in for the host platform (com.gartalix.service): the vector (map) service registry.
package com.gartalix.service.manager.vector_service;

import com.gartalix.resources.command.QueryFilter;
import com.gartalix.service.config.vector_service.IVectorService;

import java.util.List;

public interface IVectorServiceManager {
    List<IVectorService> list(QueryFilter filter);

    void update(IVectorService vectorService);
}
