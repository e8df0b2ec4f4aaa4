/*
 * Cuts one tile extent through a server-backed cutter cell and saves the result with its end time
 * updated, merging in stored layers when only some layers were recut. Constructors that take a
 * cell build proSizeMap from that cell's vector service, so the cell must be a
 * ServerTileCutterCell and be assigned first. handleItem skips on cancel or an earlier error;
 * otherwise it cuts, turns each writer into bytes or merges it with old tiles from the saver, then
 * saves. The latch is counted down on every path.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.tools.varint.VarintReader;
import com.gartalix.gis.vector_cut.screenloction.writer.VarintWriter;
import com.gartalix.gis.vector_cut.screenloction.writer.Writer;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
public class VectorServerUpdateHandler extends VectorLayerCutHandler {

    /**
     * Used both to test for an existing record on resume and as the end time written on save.
     */
    long timestamp;

    //<vector_id, pro_count>
    Map<String, Integer> proSizeMap;

    /**
     * Leaves cell, saver and proSizeMap unassigned; they must be set before handleItem runs.
     */
    public VectorServerUpdateHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    public VectorServerUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, long timestamp) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.proSizeMap = getProSizeMap();
        this.timestamp = timestamp;
    }

    /**
     * Maps each layer key to its field count minus one; for example, a layer with 5 fields maps to
     * 4. The same map is later handed to VarintReader to parse stored tiles.
     */
    private Map<String, Integer> getProSizeMap() {
        ServerTileCutterCell cell = (ServerTileCutterCell) this.cell;
        IVectorService vectorService = cell.getServer();
        Map<String, ILayer> layerMap = vectorService.getLayerMap();
        Map<String, Integer> proSizeMap = new HashMap<>(layerMap.size());
        layerMap.forEach((k,v) -> proSizeMap.put(k, vectorService.getLayerFields(v).size() - 1));
        return proSizeMap;
    }

    public VectorServerUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, ITileErrorHandler errorHandler, long timestamp) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        // Must come after this.cell is assigned, because getProSizeMap reads the cell's server.
        this.proSizeMap = getProSizeMap();
        this.errorHandler = errorHandler;
        this.timestamp = timestamp;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        if (this.cancel) {
            this.count.countDown();     
            return;
        }
        if (this.error) {
            this.count.countDown();
            return;
        }
        //需要查询旧数据的两个条件:
        //1. 有增量更新的参数
        //2. 实际更新的数据,少于全量数据
        JSONObject filterObj = JSON.parseObject(extraFilter);
        List<Object> data = null;
        try {
            // On resume a tile already stored for this timestamp is skipped; looked up inside the
            // try, so a failed lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && saver.hasRecord(extent, timestamp)) {
                return;
            }
            // The casts below expect each element to be an Object[] holding the GridExtent at
            // index 0 and a Writer at index 1.
            data = this.cell.cut(extent, extraFilter, 0, -1);
            // An empty cut saves nothing; the finally block still counts the tile down.
            if (data == null || data.isEmpty()) {
                return;
            }
            // These extents are only used to fetch the stored tiles for the merge branch.
            List<GridExtent> extents = data.stream().map(item -> {
                Object[] arr = (Object[]) item;
                GridExtent e = (GridExtent)arr[0];
                return e;
            }).collect(Collectors.toList());
            // Recut data replaces the tile outright when there is no filter, only one layer, or
            // the filter names as many keys as there are layers (for example, 3 and 3). Each
            // writer is replaced in place by its bytes.
            if (filterObj == null || this.proSizeMap.size() == 1 || filterObj.size() == this.proSizeMap.size()) {
                data.forEach(item -> {
                    Object[] arr = (Object[]) item;
                    Writer writer = (Writer)arr[1];
                    arr[1] = writer.getData();
                });
            } else {
                // Stored tiles are looked up by extent key; mergeData reads them with the same
                // key.
                Map<String, byte[]> oldData = this.saver.getTiles(extents, null);
                data = mergeData(data, oldData, filterObj);
            }

            this.saver.updateEndTimeAndSave(data, timestamp);
        } catch (Throwable e) {
            if (errorHandler != null) {
                errorHandler.handle(extent);
            } else {
                this.e = e;
                this.error = true;
            }
        } finally {
            this.count.countDown();
        }        
    }
    
    /**
     * Builds a new list of {extent, bytes} pairs; an extent with no stored tile keeps only its
     * freshly cut layers.
     */
    private List<Object> mergeData(List<Object> data, Map<String, byte[]> oldDataMap, JSONObject filterObj) {
        List<Object> list = new ArrayList<>(data.size());
        data.forEach(item -> {
            Object[] arr = (Object[]) item;
            GridExtent extent = (GridExtent)arr[0];
            VarintWriter writer = (VarintWriter)arr[1];
            byte[] oldData = oldDataMap.get(extent.getKey());
            if (oldData == null) {
                //不做处理
            } else {
                try {
                    VarintReader reader = new VarintReader(ByteBuffer.wrap(oldData), 4, this.proSizeMap);
                    this.proSizeMap.keySet().forEach(key -> {
                        // Layers named in the filter were just recut. Every other layer is copied
                        // from the stored tile, unless the stored tile lacks it.
                        if (!filterObj.containsKey(key)) {
                            ByteBuffer bytes = reader.getLayerBuffer(key);
                            if (bytes != null) {
                                writer.addLayer(key, bytes.array());
                            }
                        }
                    });
                } catch (Exception exception) {
                    // Wrapped so it can leave the lambda; it then reaches handleItem's catch and
                    // fails the whole tile.
                    throw new RuntimeException(exception);
                }
            }
            // getData is read only after the old layers are added, so the bytes hold both new and
            // copied layers.
            list.add(new Object[]{extent, writer.getData()});
        });
        return list;
    }
}
