// Stand-in for the maker's spatial module (com.gartalix.spatial): a quadtree grid of 256-px tiles.
package com.gartalix.spatial.grid;

import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.spatial.grid.extent.impl.GridExtentImpl;

import java.math.BigDecimal;

/**
 * Tiles are anchored at (minX, maxY); rows grow downwards. At level 0 one tile spans the grid's
 * width (maxX - minX), and each level halves the tile side. A 2:1 degree grid (-180,-90,180,90)
 * therefore has one half-empty tile at level 0 and 2 x 1 tiles at level 1.
 */
public class Grid implements IGridSystem {
    private static final int TILE_PIXELS = 256;

    private final Constants.GRID_UNIT unit;
    private final double minX;
    private final double minY;
    private final double maxX;
    private final double maxY;
    private final int beginLevel;
    private final int endLevel;

    public Grid(Constants.GRID_UNIT unit, double minX, double minY, double maxX, double maxY,
                int beginLevel, int endLevel) {
        this.unit = unit;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.beginLevel = beginLevel;
        this.endLevel = endLevel;
    }

    @Override
    public int getBeginLevel() {
        return beginLevel;
    }

    @Override
    public int getEndLevel() {
        return endLevel;
    }

    @Override
    public Constants.GRID_UNIT getUnit() {
        return unit;
    }

    @Override
    public double getMinX() {
        return minX;
    }

    @Override
    public double getMinY() {
        return minY;
    }

    @Override
    public double getMaxX() {
        return maxX;
    }

    @Override
    public double getMaxY() {
        return maxY;
    }

    @Override
    public String getBBox() {
        return plain(minX) + "," + plain(minY) + "," + plain(maxX) + "," + plain(maxY);
    }

    private static String plain(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    @Override
    public double getResolution(int level) {
        // Exact: the width divided by powers of two.
        return (maxX - minX) / Math.pow(2, level) / TILE_PIXELS;
    }

    @Override
    public double calculateX(double resolution, double x) {
        return (x - minX) / (resolution * TILE_PIXELS);
    }

    @Override
    public double calculateY(double resolution, double y) {
        return (maxY - y) / (resolution * TILE_PIXELS);
    }

    @Override
    public GridExtent getExtent(int level, int x, int y) {
        return new GridExtentImpl(this, level, x, y);
    }

    @Override
    public GridExtent getGridExtent(int level, int x, int y) {
        return getExtent(level, x, y);
    }
}
