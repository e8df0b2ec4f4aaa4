// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): area label pieces of one feature row.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.spatial.grid.extent.impl.GridExtentImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;

/**
 * Input row: the data set's fields in getFieldsArr() order (id and geometry among them). Output: for each level
 * from the start level to down levels below, {tileKey "level_x_y", piece} for the tile holding the label point
 * (interior point); the piece is the encodeLabels line "id\tother fields...\tPOINT (x y)\n".
 */
public class AreaLabelCutCell extends AbstractLayerTileCell implements ITileCutterCell<Object[], List<Object[]>> {
    protected IGridSystem grid;
    protected int level;
    private int idIndex = -1;
    private int geometryIndex = -1;

    public AreaLabelCutCell(ILayer layer, IGridSystem grid, int level) {
        this.layer = layer;
        this.grid = grid;
        this.level = level;
        this.mainLevel = level;
    }

    @Override
    public synchronized void init() {
        if (isInit) {
            return;
        }
        IDataSet dataSet = layer.getLevelMap().get(level).getDataSet();
        List<String> fields = Arrays.asList(dataSet.getFieldsArr());
        idIndex = Math.max(0, fields.indexOf(dataSet.getIdField()));
        geometryIndex = fields.contains(dataSet.getSpatialField()) ? fields.indexOf(dataSet.getSpatialField())
            : fields.size() - 1;
        isInit = true;
    }

    @Override
    public List<Object[]> cut(Object[] row, TileCutOptions options) {
        init();
        List<Object[]> pieces = new ArrayList<>();
        Geometry geometry = FeatureTileCutCell.validGeometry(row[geometryIndex]);
        if (geometry == null || cancel) {
            return pieces;
        }
        List<Object> ordered = new ArrayList<>(row.length);
        ordered.add(row[idIndex]);
        for (int i = 0; i < row.length; i++) {
            if (i != idIndex && i != geometryIndex) {
                ordered.add(row[i]);
            }
        }
        ordered.add(geometry);
        List<Object[]> rows = Collections.singletonList(ordered.toArray());
        Coordinate point = geometry.getInteriorPoint().getCoordinate();
        for (int l = level; l <= level + down; l++) {
            double res = grid.getResolution(l);
            GridExtent tile = new GridExtentImpl(grid, l, (int) Math.floor(grid.calculateX(res, point.x)),
                (int) Math.floor(grid.calculateY(res, point.y)));
            byte[] piece = encodeLabels(rows, tile);
            if (piece != null) {
                pieces.add(new Object[]{tile.getKey(), piece});
            }
        }
        return pieces;
    }
}
