// Stand-in for the maker's tile cutter (com.gartalix.gis.vector_cut): cuts every layer of a vector service into multi-layer tiles.
package com.gartalix.gis.vector_cut.screenloction.cell;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.gis.vector_cut.screenloction.writer.VarintWriter;
import com.gartalix.service.config.Constants;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.LayerBean;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Each tile body is a VarintWriter with one section per layer (named by its layer-map key, feature lines) and,
 * for layers whose label is not a point label, a section key + LayerBean.LABEL_SUFFIX (label lines). The extra
 * filter is JSON {section name: SQL filter or "all"}; only the sections it names are cut (null: all), a label
 * section also when its layer is named (with the layer's value). Rows are
 * {GridExtentImpl, byte[]}, or {GridExtentImpl, VarintWriter} after setReturnWriter(true); null when no tile
 * holds data.
 */
public class ServerTileCutterCell implements ITileCutterCell<GridExtent, List<Object[]>> {
    protected final IVectorService server;
    protected final ExecutorService executorService;
    protected int down = 0;
    protected int mainLevel;
    private boolean returnWriter = false;
    /** Section name -> the cell cutting it, in layer order (label section after its layer). */
    private volatile Map<String, LayerTileCutterCell> cells;

    public ServerTileCutterCell(IVectorService server, ExecutorService executorService) {
        this.server = server;
        this.executorService = executorService;
    }

    public IVectorService getServer() {
        return server;
    }

    public void setReturnWriter(boolean returnWriter) {
        this.returnWriter = returnWriter;
    }

    @Override
    public synchronized void init() {
        if (cells != null) {
            return;
        }
        Map<String, LayerTileCutterCell> built = new LinkedHashMap<>();
        server.getLayerMap().forEach((key, layer) -> {
            built.put(key, newLayerCell(layer, LAYER_TYPE.layer));
            if (hasLabelSection(layer)) {
                built.put(key + LayerBean.LABEL_SUFFIX, newLayerCell(layer, LAYER_TYPE.label));
            }
        });
        built.values().forEach(cell -> {
            cell.setDown(down);
            cell.setMainLevel(mainLevel);
            cell.init();
        });
        cells = built;
    }

    protected LayerTileCutterCell newLayerCell(ILayer layer, LAYER_TYPE type) {
        return new LayerTileCutterCell(layer, type);
    }

    protected boolean hasLabelSection(ILayer layer) {
        return layer.getLabel() != null && layer.getLabel().getType() != Constants.LABEL_TYPE.point;
    }

    @Override
    public List<Object[]> cut(GridExtent extent, TileCutOptions options) throws Exception {
        init();
        Map<String, String> filter = parseFilter(options == null ? null : options.getExtraSqlFilter());
        Map<String, CompletableFuture<List<Object[]>>> sections = new LinkedHashMap<>();
        cells.forEach((name, cell) -> {
            String value = filter == null ? "all" : filter.get(name);
            if (value == null && cell.type == LAYER_TYPE.label) {
                value = filter.get(name.substring(0, name.length() - LayerBean.LABEL_SUFFIX.length()));
            }
            if (value == null) {
                return;
            }
            String sql = "all".equalsIgnoreCase(value) ? null : value;
            sections.put(name, executorService == null
                    ? CompletableFuture.completedFuture(cutSection(cell, extent, sql))
                    : CompletableFuture.supplyAsync(() -> cutSection(cell, extent, sql), executorService));
        });
        Map<String, Object[]> tiles = new LinkedHashMap<>();
        for (Map.Entry<String, CompletableFuture<List<Object[]>>> section : sections.entrySet()) {
            List<Object[]> rows = section.getValue().join();
            if (rows == null) {
                continue;
            }
            for (Object[] row : rows) {
                GridExtent tile = (GridExtent) row[0];
                Object[] merged = tiles.computeIfAbsent(tile.getKey(), k -> new Object[]{tile, new VarintWriter()});
                ((VarintWriter) merged[1]).addLayer(section.getKey(), (byte[]) row[1]);
            }
        }
        if (tiles.isEmpty()) {
            return null;
        }
        List<Object[]> result = new ArrayList<>(tiles.values());
        if (!returnWriter) {
            result.forEach(row -> row[1] = ((VarintWriter) row[1]).getData());
        }
        return result;
    }

    private static List<Object[]> cutSection(LayerTileCutterCell cell, GridExtent extent, String sql) {
        try {
            return cell.cut(extent, new TileCutOptions(sql));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseFilter(String json) {
        if (json == null) {
            return null;
        }
        return ProcessList.cached("layerFilter:" + json, k -> {
            Map<String, Object> parsed = JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {
            });
            Map<String, String> filter = new HashMap<>();
            if (parsed != null) {
                parsed.forEach((name, value) -> filter.put(name, value == null ? null : value.toString()));
            }
            return filter;
        });
    }

    @Override
    public void setDown(int down) {
        this.down = down;
        if (cells != null) {
            cells.values().forEach(cell -> cell.setDown(down));
        }
    }

    @Override
    public Integer getDown() {
        return down;
    }

    @Override
    public void setMainLevel(Integer mainLevel) {
        this.mainLevel = mainLevel;
        if (cells != null) {
            cells.values().forEach(cell -> cell.setMainLevel(mainLevel));
        }
    }

    @Override
    public void cancel() {
        if (cells != null) {
            cells.values().forEach(LayerTileCutterCell::cancel);
        }
    }
}
