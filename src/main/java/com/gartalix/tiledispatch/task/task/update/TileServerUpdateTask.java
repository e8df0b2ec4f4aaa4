/*
 * Rebuilds the stored tiles of a whole vector service inside per-layer update regions. The
 * constructor reads the service's tile storage and level range. init opens a saver on the storage
 * named by the service id, makes the executors and builds stages; each stage is a consumer whose
 * cutter renders a band of levels on the separate cut executor. success marks the storage
 * completed, saves the service, drops its cache unless resuming and then sets the success flag,
 * and release shuts the cut executor down.
 */
package com.gartalix.tiledispatch.task.task.update;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.update.VectorServerUpdateHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.WktArrayScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractUpdateTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 服务瓦片更新任务
 */
public class TileServerUpdateTask extends AbstractUpdateTask {
    IVectorService vectorService;
    MongodbDataSource mongodbDataSource;
    MongoTileSaver saver;
    /**
     * Extra levels per stage once a stage reaches level 10; below that each stage holds one level.
     * It also sets the tail limit: a remainder of 3 levels or fewer joins the stage before it.
     */
    public static final int CUT_INTERVAL = 2;
    /**
     * Pool with twice the processor count, created anew by init and shut down by release. The
     * cutter cells run on it, while the handlers use executor.
     */
    ExecutorService cutExecutor;
    /**
     * Regions keyed by layer id, handed unchanged to each stage's scroll.
     */
    Map<String, List<String>> updateRegions;
    long timestamp;

    /**
     * A null timestamp becomes the current time in milliseconds, and a service without storage
     * info is refused.
     */
    public TileServerUpdateTask(String name, IVectorService vectorService, IGridSystem grid,  Map<String, List<String>> updateRegions, Long timestamp) {
        super(name);
        this.vectorService = vectorService;
        this.grid = grid;

        IStorageInfo storageInfo = this.vectorService.getStorageInfo();
        if(storageInfo == null) {
            throw new RuntimeException("未预热瓦片的服务无法更新");
        }

        this.mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
        this.beginLevel = storageInfo.getStartLevel();
        this.endLevel = storageInfo.getEndLevel();

        this.updateRegions = updateRegions;
        this.timestamp = timestamp == null ? new Date().getTime() : timestamp;
    }

    @Override
    public void init() {
        if(this.isInit) return;
        this.isInit = true;
        this.saver = this.createTileSaver();
        // executor is created only when none came through setExecutor; the cut pool is always new.
        int taskNum = Runtime.getRuntime().availableProcessors();
        if (executor == null) {
            executor = new DoubleQueueExecutor(taskNum);
        }
        ProcessList.clearCache();

        this.cutExecutor = new DoubleQueueExecutor(taskNum * 2);
        this.buildStages();
    }

    /**
     * end is the last level of the stage. The cutter works from the start level down end - start
     * levels.
     */
    private ITileConsumer createConsumer(int start, int end) {
        ITileCutterCell cutterCell = new ServerTileCutterCell(vectorService, cutExecutor);
        cutterCell.setDown(end - start);
        // The main level is the stage's first level, where the scroll starts.
        cutterCell.setMainLevel(start);
        ((ServerTileCutterCell) cutterCell).setReturnWriter(true);

        // Every stage's handler gets the same saver, timestamp and removeOldTile value.
        ITileHandlerStream handlerStream = new VectorServerUpdateHandler(this.executor, 1, cutterCell, this.saver, this.timestamp, this.removeOldTile);
        handlerStream.setResume(resume);
        ITileScroll scroll = this.getTileScroll(start);
        ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);

        tileConsumer.setLogPool(logPool);
        tileConsumer.setLogger(cutLogger);
        tileConsumer.init();
        return tileConsumer;
    }

    private ITileScroll getTileScroll(int start) {
        return new WktArrayScroll(updateRegions, this.grid, start);
    }

    private MongoTileSaver createTileSaver() {
        MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), vectorService.getId());
        tileSaver.init();
        return tileSaver;
    }

    @Override
    public void success() throws Exception {
        IStorageInfo storageInfo = vectorService.getStorageInfo();
        storageInfo.setCompleted(true);
        // A failed save of the completed flag is only printed and does not stop the cache drop or
        // success.
        try{
            vectorService.getClient().getVectorServiceManager().update(vectorService);
        }catch (Exception e){
            e.printStackTrace();
        }
        ICacheable cacheable = vectorService.getCacheInfo();
        // A drop failure propagates and skips super.success, so start marks the task errored.
        if (cacheable != null && !resume){
            cacheable.drop(vectorService.getId(), null);
        }
        super.success();
    }
    /**
     * Example for levels 5 to 16: the stages run from 5-5 to 10-10 with one level each, then the
     * span becomes 2; stage 11-13 would leave 3 levels, so the last stage is 11-16. Reassigning
     * stages discards any stages built earlier.
     */
    private void buildStages() {
        this.stages = new ArrayList<>();
        int interval = beginLevel <= 10 ? 0 : CUT_INTERVAL;
        int last = this.beginLevel;
        for (int i = this.beginLevel; i <= this.endLevel; i = last + 1) {
            last = i + interval < this.endLevel ? i + interval : this.endLevel;
            if (this.endLevel - last <= CUT_INTERVAL + 1) {
                last = this.endLevel;
            }
            if (last >= 10) {
                interval = CUT_INTERVAL;
            }

            ITileConsumer tileConsumer = this.createConsumer(i, last);
            //消费者
            String consumeStageName = "生产" + i + "至" + last + "级别瓦片";
            ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
            stage.setLogger(this.cutLogger);
            this.stages.add(stage);
        }
    }
    @Override
    public void release() {
        // Only the pool made in init is shut down; executor is left running. The process cache is
        // cleared again.
        if(null!=cutExecutor && !cutExecutor.isShutdown()){
            cutExecutor.shutdown();
        }
        ProcessList.clearCache();
        super.release();
    }
}
