/*
 * Re-cuts only some layers of a vector service tile and saves the result with the given timestamp.
 * When the filter names fewer layers than the service has, stored tiles under the extent are
 * loaded. The layers not named are copied from them into the new data, so one save holds both old
 * and new layers. Otherwise each cut writer is turned into bytes directly. Old tiles are then
 * removed or given an end time before the new rows are saved.
 */
package com.gartalix.tiledispatch.consumer.handler.update;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.tools.varint.VarintReader;
import com.gartalix.gis.vector_cut.screenloction.writer.VarintWriter;
import com.gartalix.gis.vector_cut.screenloction.writer.Writer;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.LayerBean;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * 处理部分图层更新
 */
public class VectorServerUpdateHandler extends AbstractUpdateHandler {

    long timestamp;
    IDocumentEncoder encoder;
    /**
     * Filled once in the constructor from the service layer map and reused by every VarintReader.
     */
    Map<String/*图层名称*/, Integer/*图层属性数*/> proSizeMap;//图层属性数量

    /**
     * cell must be assigned before getProSizeMap runs, and it must be a ServerTileCutterCell or
     * the cast there throws.
     */
    public VectorServerUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp,
                                     boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        this.proSizeMap = getProSizeMap();
        this.timestamp = timestamp;
        this.encoder = new TileDataDocumentEncoder();
    }

    private Map<String/*图层名称*/, Integer/*图层属性数*/> getProSizeMap() {
        Map<String, Integer> proSizeMap;
        ServerTileCutterCell serverCell = (ServerTileCutterCell) cell;
        IVectorService vectorService = serverCell.getServer();
        Map<String, ILayer> layerMap = vectorService.getLayerMap();
        proSizeMap = new HashMap<>(layerMap.size());
        // A layer with 5 fields is stored as 4.
        layerMap.forEach((k, v) -> proSizeMap.put(k, vectorService.getLayerFields(v).size() - 1));
        return proSizeMap;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        if (this.cancel) {
            count.countDown();
            return;
        }
        if (error) {
            count.countDown();
            return;
        }
        // Parsed before the try, so a parse failure leaves handleItem without reaching the error
        // handling or the finally below.
        JSONObject filterObj = JSON.parseObject(extraFilter);
        List<Object[]> data = null;
        try {
            // On resume a tile already stored for this timestamp is skipped; looked up inside the
            // try, so a failed lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && this.saver.hasRecord(extent, timestamp)) {
                return;
            }
            data = cell.cut(extent, new TileCutOptions(extraFilter));
            int down = cell.getDown();
            GridExtent[] extents = extent.getDown(down);
            // Example: a service with 3 layers and a filter naming 1 gives 1 != 3, so merging
            // runs; naming all 3, or a one-layer service, goes to the plain path.
            if (filterObj != null && proSizeMap.size() != 1 && filterObj.size() != proSizeMap.size()) {       //如果有筛选图层且切割图层数不为1,将未下载的图层和已下载的图层合并后存入数据库中
                // Stored tiles are looked up by extent key, the same key mergeData builds from
                // each cut row.
                Map<String, byte[]> oldData = saver.getTiles(Arrays.asList(extents), null);
                // Returns rows of the form {extent, byte[]}, including extents that only had
                // stored data.
                data = mergeData(extent.getGrid(), data, oldData, filterObj);
            }else if (data != null) {
                // Replaces each row's Writer with its bytes in place, so both paths hand the saver
                // rows of the form {extent, byte[]}. A cut that found nothing (null) saves nothing.
                data.forEach(item->{ //吧数据对象转成byte数组
                    item[1] = ((Writer) item[1]).getData();
                });
            }
            // Old tiles under the extent are cleared or end-dated before the new rows are saved
            // with the same timestamp.
            if (removeOldTile) {
                removeOldTile(extent);
            } else {
                updateOldTileEndTime(extent, data, timestamp);
            }
            saver.updateEndTimeAndSave(data, timestamp, encoder);
        } catch (Throwable e) {
            if (errorHandler != null) {
                errorHandler.handle(extent);
            } else {
                this.e = e;
                error = true;
            }
        } finally {
            count.countDown();
        }
    }

    /**
     * Merges new and stored tiles by extent key. A key from the cut keeps its new writer and gains
     * the stored layers not named in the filter. A key found only in storage gets a fresh writer
     * holding just those stored layers. Example: cut keys {A}, stored {A, B} give two rows; A has
     * its new layers plus the old ones, and B has only the old ones.
     */
    private List<Object[]> mergeData(IGridSystem grid, List<Object[]> data, Map<String, byte[]> oldDataMap, JSONObject filterObj) {
        int dataSize = data == null ? 0 : data.size();
        List<Object[]> list = new ArrayList<>(dataSize);
        // If the cut has two rows with one key, the later writer wins and one row is produced.
        Set<String> keys = new HashSet<>(dataSize);//去重
        Map<String, VarintWriter> writerMap = new HashMap<>(dataSize);
        if (data != null) {
            String key = null;
            for (Object[] arr : data) {
                GridExtent extent = (GridExtent) arr[0];
                VarintWriter writer = (VarintWriter) arr[1];
                key = extent.getKey();
                writerMap.put(key, writer);
                keys.add(key);
            }
        }
        keys.addAll(oldDataMap.keySet());
        byte[] content = null;
        for (String extentKey : keys) {
            if (data != null && writerMap.containsKey(extentKey)) {     //如果切割对象中包含这个范围的范围
                VarintWriter writer = writerMap.get(extentKey);
                if (oldDataMap.containsKey(extentKey)) {//添加未切图层
                    byte[] oldData = oldDataMap.get(extentKey);
                    try {
                        addOldNotUpdateLayerIntoNewWriter(filterObj, writer, oldData);
                    } catch (Exception e) {
                        // Wrapped so the failure reaches the catch in handleItem and fails the
                        // whole tile.
                        throw new RuntimeException(e);
                    }
                }
                content = writer.getData(); //转写
            } else {        //仅更新范围时候用到
                // Unreachable for keys from the cut, since those took the branch above.
                if (!oldDataMap.containsKey(extentKey)) continue;   //没有历史数据直接跳过
                VarintWriter writer = new VarintWriter();
                byte[] oldData = oldDataMap.get(extentKey);
                try {
                    addOldNotUpdateLayerIntoNewWriter(filterObj, writer, oldData);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                content = writer.getData(); //转写
            }
            // The extent is rebuilt from its key, because stored entries only carry the key.
            list.add(new Object[]{getExtentFromKey(grid, extentKey), content});
        }
        return list;
    }

    private void addOldNotUpdateLayerIntoNewWriter(JSONObject filterObj, VarintWriter writer, byte[] oldData) throws Exception {
        // The reader splits the stored bytes into per-layer sections using the field counts in
        // proSizeMap.
        VarintReader reader = new VarintReader(ByteBuffer.wrap(oldData), 4, proSizeMap);
        proSizeMap.keySet().forEach(layerName -> {
            // Layers named in the filter are skipped; their content comes only from the new cut. The
            // others keep their stored section and their label section.
            if (!filterObj.containsKey(layerName)) {
                for (String name : new String[]{layerName, layerName + LayerBean.LABEL_SUFFIX}) {
                    ByteBuffer bytes = reader.getLayerBuffer(name);
                    if (bytes != null) {
                        // Only sections that exist in the stored tile are copied; missing ones are
                        // left out rather than written empty.
                        writer.addLayer(name, bytes.array());
                    }
                }
            }
        });
    }

    private GridExtent getExtentFromKey(IGridSystem grid, String key) {
        // A key "12_3401_1550" gives level 12, x 3401, y 1550; a key with fewer than three parts
        // throws here.
        String[] splits = key.split("_");
        Integer level = Integer.valueOf(splits[0]);
        Integer x = Integer.valueOf(splits[1]);
        Integer y = Integer.valueOf(splits[2]);
        return grid.getExtent(level, x, y);
    }
}
