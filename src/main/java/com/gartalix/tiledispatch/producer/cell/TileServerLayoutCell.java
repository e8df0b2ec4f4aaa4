/*
 * Runs the per-layer presence check for every layer of a vector service in parallel and merges the
 * layers that found data into one TileLayout. init builds one TileLayoutCell per layer and hands
 * on the down offset and main level; setFilterLevel forwards the filter level as well. cut parses
 * an optional JSON filter that maps layer keys to SQL conditions and submits one cutLayer task per
 * selected layer to the executor. dataUnion then waits on each task and writes the IDs of layers
 * with data into a JSON map. The result is null when no layer is selected or none has data.
 */
package com.gartalix.tiledispatch.producer.cell;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.service.config.Constants;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.LayerBean;
import com.gartalix.spatial.grid.extent.GridExtent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileServerLayoutCell implements ITileLayoutCell<GridExtent, List<TileLayout>> {
    Logger logger = LoggerFactory.getLogger(ServerTileCutterCell.class);

    /**
     * 制图服务
     */
    private IVectorService server;

    /**
     * 图层 瓦片格网定义映射 key: 图层ID value 图层格网定义信息
     */
    private Map<String, TileLayoutCell> cellMap;

    /**
     * Runs the per-layer tasks; the merge step in cut uses supplyAsync without an executor, so it
     * runs on the common pool.
     */
    protected ExecutorService executorService;
    /**
     * 线程超时时间
     */
    private static final int TIME_OUT = 240;

    /**
     * 放大/缩小 层级
     */
    protected int down = 0;

    /**
     * 主层级
     */
    protected Integer mainLevel;

    /**
     * 筛选推荐层级
     */
    protected Integer filterLevel;

    /**
     * Stays true until init finds a layer cell whose levels have differing filters.
     */
    private boolean isSameFilter = true;

    /**
     * init must run before cut and setFilterLevel, since they read cellMap; setDown and
     * setMainLevel may come first, init hands them on to its layer cells.
     */
    public TileServerLayoutCell(IVectorService server, ExecutorService executorService) {
        this.server = server;
        this.executorService = executorService;
    }

    @Override
    public List<TileLayout> cut(GridExtent extent, TileCutOptions options) throws Exception {
        String extraSqlFilter = options.getExtraSqlFilter();
        HashMap<String, Object> filter;
        // The extra filter is a JSON object from layer key to SQL condition, for example
        // {"roads":"all","pois":"type = 1"}; without it every layer is cut with no extra
        // condition.
        if (extraSqlFilter != null) {
            filter = JSON.parseObject(extraSqlFilter, new TypeReference<HashMap<String, Object>>() {
            });
        } else {
            filter = null;
        }

        Stream<Map.Entry<String, ILayer>> stream = server.getLayerMap().entrySet().stream();
        CompletableFuture<Object[]>[] promiseArr = stream.filter((entry) -> {
            if (filter == null) {
                return true;
            }
            String layerKey = entry.getKey();
            // A layer is selected only when the filter has a non-null value under its key.
            if (filter.get(layerKey) != null) {
                return true;
            }
            return false;
        }).map((entry) -> {
            ILayer layer = entry.getValue();
            String layerKey = entry.getKey();

            // Skips layers the deepest cut level cannot reach; with mainLevel 6, down 2 and begin
            // level 10, 8 < 10, so no task is made.
            if (mainLevel + this.down < layer.getBeginLevel()) {
                return null;
            }

            String filterStrForLayer = null;
            if (filter != null) {
                filterStrForLayer = (String) filter.get(layerKey);
                // "all" in any letter case means the layer is cut with no extra condition.
                if ("all".equalsIgnoreCase(filterStrForLayer)) {
                    filterStrForLayer = null;
                }
            }
            // Each task gets its own clone, so setting one layer's extra filter does not change
            // the options seen by other layers.
            TileCutOptions layerOptions = options.clone();
            layerOptions.setExtraSqlFilter(filterStrForLayer);
            return this.cutLayer(
                    extent,
                    layer,
                    layerOptions);
        }).filter((p) -> p != null).toArray(CompletableFuture[]::new);

        // No layer was selected or every selected layer was skipped, so no merge runs.
        if (promiseArr.length == 0) {
            return null;
        }

        CompletableFuture.allOf(promiseArr);
        // The filter level is read when the merge runs and is stamped on the merged layout.
        CompletableFuture<List<TileLayout>> allData = CompletableFuture.supplyAsync(() -> {
            TileLayout result = this.dataUnion(promiseArr, extent);
            if (result != null) {
                result.setFilterLevel(filterLevel);
                List<TileLayout> list = new ArrayList<TileLayout>(1);
                list.add(result);
                return list;
            }
            return null;
        });
        allData.exceptionally((e) -> {
            throw new RuntimeException();
        });
        // join blocks until the merge finishes, so cut returns synchronously; a merge failure
        // surfaces here as a CompletionException.
        allData.join();
        return allData.get();
    }


    protected CompletableFuture<Object[]> cutLayer(GridExtent extent, ILayer layer, TileCutOptions options) {
        // Looked up by layer ID, while init stores cells under the service's layer map keys, so
        // those keys must equal the layer IDs.
        TileLayoutCell layerCell = cellMap.get(layer.getId());


        CompletableFuture<Object[]> promise = CompletableFuture.supplyAsync(() -> {
            List<GridExtent> layerExtent = null;
            // An exception is printed and rethrown, so dataUnion fails the merge instead of taking
            // the layer as holding no data.
            try {
                logger.debug(layer.getId() + ": start");
                layerExtent = layerCell.cut(extent, options);
                logger.debug(layer.getId() + ": end");
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            // The second element is null when the layer cell found no data or skipped the grid's
            // level; dataUnion skips such pairs.
            return new Object[]{layer, layerExtent};
        }, executorService);
        return promise;


    }


    /**
     * Builds the layer JSON from the layers whose cut found data. Layers that timed out are left
     * out, and a layer whose cut failed fails the merge. Returns null when no layer had data.
     */
    protected TileLayout dataUnion(CompletableFuture<Object[]>[] promiseArr, GridExtent extent) {
        // 数据合并

        Map<String, String> layersMap = new HashMap<>(promiseArr.length);
        // Futures are awaited in order, each for up to TIME_OUT seconds from when waiting on it
        // starts, so the total wait can exceed that limit.
        for (int i = 0; i < promiseArr.length; i++) {
            Object[] outcome = null;
            try {
                outcome = promiseArr[i].get(TIME_OUT, TimeUnit.SECONDS);
            } catch (TimeoutException timeoutException) {
                logger.error("\u670d\u52a1:" + this.server.getId() + "\u683c\u7f51\u53f7" + extent.toString() + "\u8bf7\u6c42\u8d85\u65f6");
                outcome = null;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }

            if (outcome == null || outcome[1] == null) {
                continue;
            }
            ILayer layer = (ILayer) outcome[0];
            // Every layer with data maps to "all"; a layer with a non-point label also adds its ID
            // with LABEL_SUFFIX, so "roads" with a line label yields two entries.
            layersMap.put(layer.getId(), "all");
            if(layer.getLabel()!=null && layer.getLabel().getType()!=Constants.LABEL_TYPE.point){
                layersMap.put(layer.getId()+LayerBean.LABEL_SUFFIX, "all");
            }
        }

        if (!layersMap.isEmpty()) {
            return new TileLayout(
                    extent,
                    JSON.toJSONString(layersMap)
            );
        }
        return null;
    }

    /**
     * Returns a future on the common pool that completes with null.
     */
    protected CompletableFuture<String> getEmptyPromise() {
        CompletableFuture<String> promise = CompletableFuture.supplyAsync(() -> {
            return null;
        });
        return promise;
    }

    @Override
    public void setDown(int down) {
        // Before init there are no cells, so the value is only stored and init passes it on later.
        this.down = down;
        if (cellMap != null) {
            cellMap.values().forEach((cell) -> {
                cell.setDown(down);
            });
        }
    }

    public void setMainLevel(Integer mainLevel) {

        this.mainLevel = mainLevel;
        if (cellMap != null) {
            cellMap.values().forEach((cell) -> {
                cell.setMainLevel(mainLevel);
            });
        }
    }

    /**
     * Cancelling does nothing, and isCancel always reports false.
     */
    @Override
    public void cancel() {

    }

    public boolean isCancel() {
        return false;
    }

    @Override
    public Integer getDown() {
        return down;
    }

    @Override
    public void init() {
        Map<String, ILayer> layerMap = server.getLayerMap();
        Map<String, TileLayoutCell> cellMap = new HashMap<>();
        // Calling init again replaces every cell; the new cells get this cell's down and main
        // level, set before init.
        layerMap.forEach((key, value) -> cellMap.put(key, new TileLayoutCell(value)));
        cellMap.values().forEach((cell) -> {
            cell.init();
            cell.setDown(down);
            cell.setMainLevel(mainLevel);
        });
        this.cellMap = cellMap;
        // True only when every layer cell reports the same filter across its levels; a service
        // with no layers gives true.
        this.isSameFilter = !cellMap.values().stream().filter(cell -> !cell.isSameFilter()).findFirst().isPresent();
    }

    @Override
    public void setFilterLevel(Integer filterLevel) {
        this.filterLevel = filterLevel;
        // Each layer cell uses this level as its fallback when a grid's level has no level
        // definition below the layer's begin level.
        cellMap.forEach((layerId, layerCell) -> {
            layerCell.setFilterLevel(filterLevel);
        });
    }

    @Override
    public Integer getFilterLevel() {
        return filterLevel;
    }

    @Override
    public boolean isSameFilter() {
        return this.isSameFilter;
    }

}
