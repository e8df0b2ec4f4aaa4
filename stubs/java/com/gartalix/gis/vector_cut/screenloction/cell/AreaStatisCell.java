// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): area statistics of one feature row per tile.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.dataholder.metrics.ObjectArrayMetricsHolder;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.locationtech.jts.geom.Geometry;

/**
 * Input row: {group values..., area value (only with an area field), id, WKT}. Output: tile key -> statistics
 * (one piece counted with its clipped area, or its share of the area value) for each tile of the level it meets.
 */
public class AreaStatisCell extends AbstractLayerTileCell
    implements ITileCutterCell<Object[], Map<String, ObjectArrayMetricsHolder>> {
    protected IGridSystem grid;
    protected String[] groupFields;
    protected String areaField;
    protected int level;

    public AreaStatisCell(ILayer layer, IGridSystem grid, String[] groupFields, String areaField, int level) {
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
    public Map<String, ObjectArrayMetricsHolder> cut(Object[] row, TileCutOptions options) {
        Map<String, ObjectArrayMetricsHolder> result = new HashMap<>();
        Geometry geometry = FeatureTileCutCell.validGeometry(row[row.length - 1]);
        if (geometry == null || cancel) {
            return result;
        }
        Object[] groups = Arrays.copyOf(row, groupFields.length);
        for (GridExtent tile : FeatureTileCutCell.tilesOf(grid, level, geometry)) {
            Geometry clipped = geometry.intersection(tilePolygon(tile));
            if (clipped.isEmpty() || clipped.getDimension() < geometry.getDimension()) {
                continue;
            }
            double area = areaField != null ? FeatureTileCutCell.share(row[groupFields.length], clipped, geometry)
                : clipped.getArea();
            result.computeIfAbsent(tile.getKey(), k -> new ObjectArrayMetricsHolder()).add(groups, area);
        }
        return result;
    }
}
