// Stand-in for the maker's spatial module (com.gartalix.spatial): a tile grid system.
package com.gartalix.spatial.grid;

import com.gartalix.spatial.grid.extent.GridExtent;

public interface IGridSystem {
    int getBeginLevel();

    int getEndLevel();

    Constants.GRID_UNIT getUnit();

    double getMinX();

    double getMinY();

    double getMaxX();

    double getMaxY();

    /** "left,bottom,right,top" */
    String getBBox();

    /** Map units per pixel at a level (tiles are 256 pixels wide). */
    double getResolution(int level);

    /** Column of coordinate x at a resolution, as a fraction. */
    double calculateX(double resolution, double x);

    /** Row of coordinate y at a resolution, as a fraction; rows grow downwards from getMaxY(). */
    double calculateY(double resolution, double y);

    GridExtent getExtent(int level, int x, int y);

    GridExtent getGridExtent(int level, int x, int y);
}
