// Stand-in for the host platform (com.gartalix.service): the grid and extent of a projected vector service.
package com.gartalix.service.config.vector_service;

import com.gartalix.spatial.grid.IGridSystem;

public class ProjectedMapInfo {
    private final IGridSystem gridTree;
    private final String bbox;

    public ProjectedMapInfo(IGridSystem gridTree, String bbox) {
        this.gridTree = gridTree;
        this.bbox = bbox;
    }

    public IGridSystem getGridTree() {
        return gridTree;
    }

    public String getBbox() {
        return bbox;
    }
}
