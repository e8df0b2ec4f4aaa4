// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): cuts one layer's tiles (features or labels).
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.List;

/**
 * Rows {GridExtentImpl, byte[]} for the tile and its descendants {@code down} levels below that hold data:
 * feature lines (LAYER_TYPE.layer / all) or label lines (LAYER_TYPE.label). Null when no tile holds any.
 */
public class LayerTileCutterCell extends AbstractLayerTileCell implements ITileCutterCell<GridExtent, List<Object[]>> {
    protected final LAYER_TYPE type;

    public LayerTileCutterCell(ILayer layer, LAYER_TYPE layerType) {
        this.layer = layer;
        this.type = layerType == LAYER_TYPE.label ? LAYER_TYPE.label : LAYER_TYPE.layer;
    }

    @Override
    public void init() {
        isInit = true;
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
        List<Object[]> rows = cutDown(extent, options == null ? null : options.getExtraSqlFilter(), type).get(type);
        return rows.isEmpty() ? null : rows;
    }
}
