// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): cuts one layer's feature and label tiles together.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.gartalix.gis.vector_cut.screenloction.cell.abstractclass.AbstractLayerTileCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.List;
import java.util.Map;

/**
 * LAYER_TYPE.layer -> feature rows and LAYER_TYPE.label -> label rows ({GridExtentImpl, byte[]}); a type with no
 * rows is left out of the map (LAYER_TYPE.all cuts both, layer or label only that one). Null when neither has rows.
 */
public class LayerLabelTileCutterCell extends AbstractLayerTileCell
        implements ITileCutterCell<GridExtent, Map<LAYER_TYPE, List<Object[]>>> {
    private final LAYER_TYPE[] types;

    public LayerLabelTileCutterCell(ILayer layer, LAYER_TYPE layerType) {
        this.layer = layer;
        this.types = layerType == null || layerType == LAYER_TYPE.all
                ? new LAYER_TYPE[]{LAYER_TYPE.layer, LAYER_TYPE.label} : new LAYER_TYPE[]{layerType};
    }

    @Override
    public void init() {
        isInit = true;
    }

    @Override
    public Map<LAYER_TYPE, List<Object[]>> cut(GridExtent extent, TileCutOptions options) throws Exception {
        Map<LAYER_TYPE, List<Object[]>> result = cutDown(extent, options == null ? null : options.getExtraSqlFilter(), types);
        result.values().removeIf(List::isEmpty);
        return result.isEmpty() ? null : result;
    }
}
