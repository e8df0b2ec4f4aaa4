// Stand-in for the maker's spatial module (com.gartalix.spatial): one tile of a grid system.
package com.gartalix.spatial.grid.extent;

import com.gartalix.spatial.grid.IGridSystem;

public interface GridExtent {
    Integer getLevel();

    int getX();

    int getY();

    /** "level_x_y" */
    String getKey();

    double getMinX();

    double getMinY();

    double getMaxX();

    double getMaxY();

    /** Polygon WKT of the tile's bounds. */
    String getWkt();

    void setBufferSize(int bufferSize);

    /** This tile grown by bufferSize pixels (of 256) on each side. */
    GridExtent getExtentByBuffer(int bufferSize);

    IGridSystem getGrid();

    /** This tile and its descendants down to {@code down} levels below, level by level. */
    GridExtent[] getDown(int down);
}
