// Stand-in for the maker's spatial module (com.gartalix.spatial): one 256-px tile of a grid.
package com.gartalix.spatial.grid.extent.impl;

import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.io.Serializable;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * The tile's bounds are kept as plain numbers (grid origin and tile side), so a serialized copy
 * works without its grid. getWkt() gives the bounds grown by the buffer size (0 unless set).
 */
public class GridExtentImpl implements GridExtent, Serializable {
    private static final long serialVersionUID = 1L;
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private transient IGridSystem grid;
    private int level;
    private int x;
    private int y;
    private double originX;
    private double originY;
    private double tileSize;
    private int bufferSize;

    public GridExtentImpl(IGridSystem grid, int level, int x, int y) {
        this(grid, level, x, y, grid.getMinX(), grid.getMaxY(), grid.getResolution(level) * 256);
    }

    private GridExtentImpl(IGridSystem grid, int level, int x, int y, double originX,
                           double originY, double tileSize) {
        this.grid = grid;
        this.level = level;
        this.x = x;
        this.y = y;
        this.originX = originX;
        this.originY = originY;
        this.tileSize = tileSize;
    }

    @Override
    public Integer getLevel() {
        return level;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public String getKey() {
        return level + "_" + x + "_" + y;
    }

    /** "x_y_level", the key form of the saved tile frames. */
    public String getCodeXYL() {
        return x + "_" + y + "_" + level;
    }

    @Override
    public double getMinX() {
        return originX + x * tileSize;
    }

    @Override
    public double getMinY() {
        return originY - (y + 1) * tileSize;
    }

    @Override
    public double getMaxX() {
        return originX + (x + 1) * tileSize;
    }

    @Override
    public double getMaxY() {
        return originY - y * tileSize;
    }

    @Override
    public String getWkt() {
        double b = bufferSize * tileSize / 256;
        Envelope env = new Envelope(getMinX() - b, getMaxX() + b, getMinY() - b, getMaxY() + b);
        return FACTORY.toGeometry(env).toText();
    }

    @Override
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public GridExtent getExtentByBuffer(int bufferSize) {
        GridExtentImpl buffered = new GridExtentImpl(grid, level, x, y, originX, originY, tileSize);
        buffered.bufferSize = bufferSize;
        return buffered;
    }

    @Override
    public IGridSystem getGrid() {
        return grid;
    }

    @Override
    public GridExtent[] getDown(int down) {
        int total = 0;
        for (int k = 0; k <= down; k++) {
            total += 1 << (2 * k);
        }
        GridExtent[] extents = new GridExtent[total];
        int i = 0;
        for (int k = 0; k <= down; k++) {
            int n = 1 << k;
            for (int dy = 0; dy < n; dy++) {
                for (int dx = 0; dx < n; dx++) {
                    extents[i++] = new GridExtentImpl(grid, level + k, x * n + dx, y * n + dy,
                        originX, originY, tileSize / n);
                }
            }
        }
        return extents;
    }
}
