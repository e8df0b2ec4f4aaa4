// Stand-in for the host platform (com.gartalix.service): a vector service's rendered-tile cache.
package com.gartalix.service.config.vector_service;

public interface ICacheable {
    /** Clears the service's cached tiles; a null style clears every style. */
    void drop(String serviceId, String styleId) throws Exception;
}
