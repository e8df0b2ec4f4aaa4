// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): cuts one feature row into pieces per tile of a level.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.spatial.grid.extent.impl.GridExtentImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

/**
 * Input row: {group values..., area value (only with an area field), id, WKT}. Output: one {tileKey "level_x_y",
 * piece} per tile of the level the geometry meets; the piece is the encodeFeatures line of the row with its
 * geometry clipped to the tile and its area value scaled to the clipped share of the feature.
 */
public class FeatureTileCutCell extends AbstractLayerTileCell implements ITileCutterCell<Object[], List<Object[]>> {
    protected IGridSystem grid;
    protected String[] groupFields;
    protected String areaField;
    protected int level;

    public FeatureTileCutCell(ILayer layer, IGridSystem grid, String[] groupFields, String areaField, int level) {
        this.layer = layer;
        this.grid = grid;
        this.groupFields = groupFields;
        this.areaField = areaField;
        this.level = level;
        this.mainLevel = level;
    }

    @Override
    public void init() {
        this.isInit = true;
    }

    @Override
    public List<Object[]> cut(Object[] row, TileCutOptions options) {
        List<Object[]> pieces = new ArrayList<>();
        Geometry geometry = validGeometry(row[row.length - 1]);
        if (geometry == null || cancel) {
            return pieces;
        }
        for (GridExtent tile : tilesOf(grid, level, geometry)) {
            Geometry clipped = geometry.intersection(tilePolygon(tile));
            if (clipped.isEmpty() || clipped.getDimension() < geometry.getDimension()) {
                continue;
            }
            Object[] copy = row.clone();
            copy[copy.length - 1] = clipped;
            if (areaField != null) {
                copy[groupFields.length] = share(row[groupFields.length], clipped, geometry);
            }
            byte[] piece = encodeFeatures(Collections.singletonList(copy), tile);
            if (piece != null) {
                pieces.add(new Object[]{tile.getKey(), piece});
            }
        }
        return pieces;
    }

    /** The geometry of a row value, repaired with buffer(0) when invalid; null when absent or empty. */
    static Geometry validGeometry(Object value) {
        Geometry geometry = toGeometry(value);
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        return geometry.isValid() ? geometry : geometry.buffer(0);
    }

    /** The part's share of an area value, by planar area; the whole value for a geometry without area. */
    static double share(Object value, Geometry part, Geometry whole) {
        double v = value == null ? 0 : Double.parseDouble(value.toString());
        return whole.getArea() > 0 ? v * part.getArea() / whole.getArea() : v;
    }

    /** The tiles of the level (inside the grid) whose bounds meet the geometry. */
    static List<GridExtent> tilesOf(IGridSystem grid, int level, Geometry geometry) {
        List<GridExtent> tiles = new ArrayList<>();
        Envelope env = geometry.getEnvelopeInternal();
        double res = grid.getResolution(level);
        int x0 = Math.max(0, (int) Math.floor(grid.calculateX(res, env.getMinX())));
        int x1 = Math.min((int) Math.ceil(grid.calculateX(res, grid.getMaxX())) - 1,
            (int) Math.floor(grid.calculateX(res, env.getMaxX())));
        int y0 = Math.max(0, (int) Math.floor(grid.calculateY(res, env.getMaxY())));
        int y1 = Math.min((int) Math.ceil(grid.calculateY(res, grid.getMinY())) - 1,
            (int) Math.floor(grid.calculateY(res, env.getMinY())));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                GridExtent tile = new GridExtentImpl(grid, level, x, y);
                if (geometry.intersects(tilePolygon(tile))) {
                    tiles.add(tile);
                }
            }
        }
        return tiles;
    }
}
