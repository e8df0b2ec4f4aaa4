// Stand-in for the host platform (com.gartalix.service): a vector (map) service's configuration.
package com.gartalix.service.config.vector_service;

public class VectorServiceBean {
    private final String id;
    private final String bbox;

    /** bbox is "left,bottom,right,top", or null for the whole grid. */
    public VectorServiceBean(String id, String bbox) {
        this.id = id;
        this.bbox = bbox;
    }

    public String getId() {
        return id;
    }

    public String getBbox() {
        return bbox;
    }
}
