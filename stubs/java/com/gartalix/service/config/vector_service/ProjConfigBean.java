// Stand-in for the host platform (com.gartalix.service): a vector service's projection setting.
package com.gartalix.service.config.vector_service;

public class ProjConfigBean {
    /** True when tiles are cut on the projected grid of the service's ProjectedMapInfo. */
    public boolean isProject;
}
