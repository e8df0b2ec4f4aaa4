// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): plans map pre-cutting from the layers' filters and the stored tiles.
package com.gartalix.gis.vector_cut.screenloction.cellv4;

import com.gartalix.resources.MongodbDao;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.mongodb.client.model.Filters;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class TileOptimizer {
    private final MongodbDao tileDao;
    private boolean enableBatchLevel = false;
    private volatile Map<String, LayerFilterSchema> layerFilters = new HashMap<>();
    /** Set after analysing the whole planned level range: every layer keeps one filter across it. */
    private boolean allLayerSameFilter = false;

    public TileOptimizer(MongodbDao tileDao) {
        this.tileDao = tileDao;
    }

    /** With batch levels off, no two levels are cut together, so no two levels count as sharing filters. */
    public void setEnableBatchLevel(boolean enableBatchLevel) {
        this.enableBatchLevel = enableBatchLevel;
    }

    public void setLayerFilters(Map<String, LayerFilterSchema> layerFilters) {
        this.layerFilters = new HashMap<>(layerFilters);
        this.allLayerSameFilter = false;
    }

    public void setAllLayerSameFilter(boolean allLayerSameFilter) {
        this.allLayerSameFilter = allLayerSameFilter;
    }

    /** The layer's filters, or null when the layer was not analysed. */
    LayerFilterSchema getLayerFilter(String layerName) {
        return layerFilters.get(layerName);
    }

    /** Whether the tile store already holds any tile at the level. */
    public boolean hasTileAtLevel(int level) {
        return tileDao.getCollection().find(Filters.eq(MongoTileSaver.lName, level)).limit(1).first() != null;
    }

    /**
     * Whether every layer has the same feature filter and the same label filter at each level of [from, to].
     * Levels past the described range count as unfiltered.
     */
    public boolean isSameFilterAtLevels(int from, int to) {
        if (from == to) {
            return true;
        }
        if (!enableBatchLevel) {
            return false;
        }
        if (allLayerSameFilter) {
            return true;
        }
        for (LayerFilterSchema schema : layerFilters.values()) {
            for (int level = from + 1; level <= to; level++) {
                if (!Objects.equals(at(schema.baseFilters, from), at(schema.baseFilters, level))
                        || !Objects.equals(at(schema.labelFilters, from), at(schema.labelFilters, level))) {
                    return false;
                }
            }
        }
        return true;
    }

    static String at(String[] filters, int level) {
        return filters != null && level >= 0 && level < filters.length ? filters[level] : null;
    }

    public void clearAll() {
        layerFilters = new HashMap<>();
        allLayerSameFilter = false;
    }
}
