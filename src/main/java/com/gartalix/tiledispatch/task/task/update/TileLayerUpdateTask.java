/*
 * Rebuilds the stored tiles of one layer inside the given update regions. The constructor finds
 * the layer's data service and its tile storage and takes the level range from that storage. init
 * opens a Mongo saver, makes an executor if none was given, and splits the level range into
 * stages; each stage is a consumer that scrolls the regions at the stage's first level and cuts
 * down to its last. After the stages run, success drops the cache of every vector service whose
 * layers read from the same data service, then sets the success flag.
 */
package com.gartalix.tiledispatch.task.task.update;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.LayerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.manager.vector_service.IVectorServiceManager;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.update.VectorLayerUpdateHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.WktArrayScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractUpdateTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TileLayerUpdateTask extends AbstractUpdateTask {
    ILayer layer;
    MongodbDataSource mongodbDataSource;
    MongoTileSaver saver;
    LAYER_TYPE layerType = LAYER_TYPE.all;
    /**
     * Level span of a stage once levels reach 10; below that the span is 2.
     */
    public static final int CUT_INTERVAL = 4;
    List<String> updateRegions;
    long timestamp;
    IDataService dataService;

    /**
     * A null timestamp becomes the current time in milliseconds. A data service without storage
     * info has no stored tiles, and the constructor refuses it with a RuntimeException.
     */
    public TileLayerUpdateTask(String name, ILayer layer, IGridSystem grid, LAYER_TYPE layerType, List<String> updateRegions, Long timestamp) {
        super(name);
        this.layer = layer;
        this.grid = grid;
        this.layerType = layerType;
        this.updateRegions = updateRegions;
        dataService = getDataService();
        IStorageInfo storageInfo = dataService.getStorageInfo();
        if (storageInfo == null) {
            throw new RuntimeException("未预热瓦片的服务无法更新");
        }
        this.mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();
        this.timestamp = timestamp == null ? new Date().getTime() : timestamp;
    }

    /**
     * Runs once. resume, removeOldTile, the logger and the log pool are read while the stages are
     * built here, so they must be set before this call.
     */
    @Override
    public void init() {
        if (this.isInit) return;
        this.isInit = true;
        this.saver = this.createTileSaver();
        if (this.executor == null) {
            int taskNum = Runtime.getRuntime().availableProcessors();
            this.executor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();
        this.buildStages(LAYER_TYPE.layer);
    }

    /**
     * Example for levels 0 to 16: the stages are 0-2, 3-5, 6-8 and 9-11, then the span turns 4 and
     * 12-16 ends the range. A tail of 2 levels or fewer joins the stage before it, so levels 12 to
     * 18 give the single stage 12-18. If beginLevel is above endLevel, no stage is built.
     */
    private void buildStages(LAYER_TYPE layerType) {
        int interval = beginLevel < 10 ? 2 : CUT_INTERVAL;
        int last = beginLevel;
        ITaskStage stage = null;
        for (int i = beginLevel; i <= endLevel; i = last + 1) {
            last = i + interval < endLevel ? i + interval : endLevel;
            if (endLevel - last <= 2) {
                last = endLevel;
            }
            if (last >= 10) {
                interval = CUT_INTERVAL;
            }
            Integer filterLevel = null;
            ITileConsumer tileConsumer = this.createConsumer(i, last, filterLevel);
            //消费者
            String consumeStageName = "生产" + i + "至" + last + "级别瓦片";
            stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(this.cutLogger);
            this.stages.add(stage);
        }
    }

    private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
        // setDown gets the number of levels below start, for example 2 for a 9-11 stage.
        ITileCutterCell cutterCell = new LayerTileCutterCell(layer, layerType);
        cutterCell.setDown(end - start);
        // Every consumer shares the task's executor, saver and timestamp.
        ITileHandlerStream handlerStream = new VectorLayerUpdateHandler(this.executor, 1, cutterCell, this.saver, this.timestamp, new TileDataDocumentEncoder(), this.removeOldTile);
        handlerStream.setResume(resume);
        // The scroll starts at the stage's first level, and the cutter covers the levels below it.
        ITileScroll scroll = this.getTileScroll(start);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);

        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }


    private ITileScroll getTileScroll(int start) {
        Map<String, List<String>> updatesMap = new HashMap<>();
        // Only this layer's id is used as a key, so the scroll covers just this layer's regions.
        updatesMap.put(layer.getId(), updateRegions);
        return new WktArrayScroll(updatesMap, this.grid, start);
    }

    private MongoTileSaver createTileSaver() {
        String storageName = dataService.getStorageName();
        // Label layers are written to the data service's separate label storage.
        if (layerType == LAYER_TYPE.label) {
            storageName = dataService.getLabelStorageName();
        }

        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
        tileSaver.init();
        return tileSaver;
    }

    /**
     * Uses the data service of the first level in the layer's level map, so that map must not be
     * empty.
     */
    private IDataService getDataService() {
        return layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    }

    /**
     * Caches are dropped only when resume is false. A drop failure is rethrown unchecked, which
     * stops the loop and skips super.success; the success flag then stays false and start marks
     * the task errored.
     */
    @Override
    public void success() throws Exception {
        Client client = this.dataService.getClient();
        IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
        List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
        //清除引用了当前数据服务的矢量服务缓存
        services.stream().filter(s->{
            Iterator<ILayer> it = s.getLayerMap().values().iterator();
            while (it.hasNext()) {
                ILayer layer = it.next();
                Iterator<ILayerLevel> levelIterator = layer.getLevelMap().values().iterator();
                while (levelIterator.hasNext()) {
                    ILayerLevel level = levelIterator.next();
                    // A service matches if any level of any of its layers reads a data set from
                    // this task's data service.
                    if (dataService.getId().equals(level.getDataSet().getDataService().getId())) {
                        return true;
                    }
                }
            }
            return false;}).forEach(service->{
            ICacheable cacheable = service.getCacheInfo();
            if (cacheable != null && !resume){
                try {
                    cacheable.drop(service.getId(), null);
                } catch (Exception exception) {
                    throw new RuntimeException(exception);
                }
            }
        });

        super.success();

    }
}
