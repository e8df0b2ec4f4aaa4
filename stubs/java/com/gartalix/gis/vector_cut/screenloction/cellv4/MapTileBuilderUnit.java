// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): builds a map service's pre-cut tiles for a run of levels.
package com.gartalix.gis.vector_cut.screenloction.cellv4;

import com.gartalix.gis.vector_cut.screenloction.cell.LayerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts like ServerTileCutterCell (rows {GridExtentImpl, byte[]} of VarintWriter bodies). With a style
 * (setHasStyle(true)) each level keeps only the features its filters select, read from the optimizer's layer
 * filters (the layer level's own expression when the optimizer has none); without, every feature of the level's
 * data set is cut. Levels missing from a layer or filtered "1 = 2" are skipped either way.
 */
public class MapTileBuilderUnit extends ServerTileCutterCell {
    private static final Logger logger = LoggerFactory.getLogger(MapTileBuilderUnit.class);

    private boolean hasStyle = false;
    private TileOptimizer optimizer;
    private final AtomicLong cutCount = new AtomicLong();
    private final AtomicLong tileCount = new AtomicLong();
    private final AtomicLong byteCount = new AtomicLong();
    private final AtomicLong cutNanos = new AtomicLong();

    public MapTileBuilderUnit(IVectorService server, ExecutorService executorService) {
        super(server, executorService);
    }

    public void setHasStyle(boolean hasStyle) {
        this.hasStyle = hasStyle;
    }

    public void setOptimizer(TileOptimizer optimizer) {
        this.optimizer = optimizer;
    }

    @Override
    protected LayerTileCutterCell newLayerCell(ILayer layer, LAYER_TYPE type) {
        return new LayerTileCutterCell(layer, type) {
            @Override
            protected String[] levelConditions(int level, ILayerLevel layerLevel, boolean label) {
                String[] own = super.levelConditions(level, layerLevel, label);
                if (own == null || !hasStyle) {
                    return own == null ? null : new String[0];
                }
                LayerFilterSchema schema = optimizer == null ? null : optimizer.getLayerFilter(this.layer.getId());
                if (schema == null) {
                    return own;
                }
                String[] conditions = {TileOptimizer.at(schema.baseFilters, level),
                        label ? TileOptimizer.at(schema.labelFilters, level) : null};
                for (String condition : conditions) {
                    if (NO_DATA.equals(condition)) {
                        return null;
                    }
                }
                return conditions;
            }
        };
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
        long start = System.nanoTime();
        List<Object[]> rows = super.cut(extent, options);
        cutNanos.addAndGet(System.nanoTime() - start);
        cutCount.incrementAndGet();
        if (rows != null) {
            tileCount.addAndGet(rows.size());
            rows.forEach(row -> byteCount.addAndGet(((byte[]) row[1]).length));
        }
        return rows;
    }

    /** Logs what this unit has cut so far: grid cells, tiles written, bytes and cutting time. */
    public void summarize() {
        logger.info("map {} levels {}~{}: {} cells cut into {} tiles, {} bytes, {} ms", server.getId(), mainLevel,
                mainLevel + down, cutCount.get(), tileCount.get(), byteCount.get(), cutNanos.get() / 1_000_000);
    }
}
