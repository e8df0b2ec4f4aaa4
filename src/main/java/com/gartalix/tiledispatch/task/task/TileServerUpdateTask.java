/*
 * Re-cuts the tiles of a whole vector service inside region lists, then marks its storage as
 * completed and drops its cache. The constructor reads the Mongo source and level range from the
 * service's storage info. init() builds the saver, the handler executor and a private cut pool,
 * then one consume stage per group of levels. Each stage's cutter renders the service on the cut
 * pool and drills from the stage's top level to its end. release() shuts that pool down.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.gis.vector_cut.screenloction.cell.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.spatial.grid.Grid;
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
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 瓦片生产
 */
public class TileServerUpdateTask extends AbstractTileDispatchTask {
  IVectorService vectorService;
  MongodbDataSource mongodbDataSource;
  MongoTileSaver saver;
  /**
   * Levels drilled per stage once a stage ends at level 10 or deeper. Before that, stages hold one
   * level each.
   */
  public static final int CUT_INTERVAL = 2;
  /**
   * Owned by this task: made in init, given to every server cutter cell and shut down in release.
   */
  ExecutorService cutExecutor;
  /**
   * Passed unchanged to every stage's scroll.
   */
  Map<String, List<String>> updateRegions;
  long timestamp;

  public TileServerUpdateTask(
      String name,
      IVectorService vectorService,
      Grid grid,
      Map<String, List<String>> updateRegions,
      Long timestamp) {
    super(name);
    this.vectorService = vectorService;
    this.grid = grid;

    IStorageInfo storageInfo = this.vectorService.getStorageInfo();
    // A service that was never cut has no storage info and cannot be updated.
    if (storageInfo == null) throw new RuntimeException("未切片的服务无法更新");

    this.mongodbDataSource =
        (MongodbDataSource) storageInfo.getDataSource().getBean();
    this.beginLevel = storageInfo.getStartLevel();
    this.endLevel = storageInfo.getEndLevel();
    this.updateRegions = updateRegions;
    this.timestamp = timestamp == null ? new Date().getTime() : timestamp;
  }

  @Override
  public void init() {
    if (this.isInit) return;
    this.isInit = true;

    this.saver = this.createTileSaver();

    int taskNum = Runtime.getRuntime().availableProcessors();
    if (this.executor == null) {
      this.executor = new DoubleQueueExecutor(taskNum);
    }

    ProcessList.clearCache();
    // Twice the processor count, and always created here, unlike the handler executor, which may
    // be supplied from outside.
    this.cutExecutor = new DoubleQueueExecutor(taskNum * 2);

    this.buildStages();
  }

  private ITileConsumer createConsumer(int start, int end) {
    // Cutting runs on the private cut pool, separate from the executor that drives the handler.
    TileCutterCell cutterCell = new ServerTileCutterCell(this.vectorService, this.cutExecutor);
    // Drill depth below the scroll level. For stage 11-15 it is 4.
    cutterCell.setDown(end - start);
    ((ServerTileCutterCell) cutterCell).setReturnWriter(true);
    ITileHandlerStream handlerStream =
        new VectorServerUpdateHandler(this.executor, 1, cutterCell, this.saver, this.timestamp);
    handlerStream.setResume(this.resume);
    ITileScroll scroll = this.getTileScroll(start);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(this.cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  private ITileScroll getTileScroll(int start) {
    return new WktArrayScroll(this.updateRegions, this.grid, start);
  }

  private MongoTileSaver createTileSaver() {
    // Tiles are written to a Mongo collection named by the service id.
    MongoTileSaver tileSaver =
        new MongoTileSaver(this.mongodbDataSource.getUri(), this.vectorService.getId());
    tileSaver.init();
    return tileSaver;
  }

  @Override
  public void success() throws Exception {

    IStorageInfo storageInfo = this.vectorService.getStorageInfo();
    // The completed flag is set in memory, then persisted. A failed update is only printed, so the
    // cache drop and super.success() still run.
    storageInfo.setCompleted(true);
    try {
      this.vectorService.getClient().getVectorServiceManager().update(this.vectorService);
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.vectorService.getClient().getStyleManager();
    ICacheable cacheInfo = this.vectorService.getCacheInfo();
    // The cache is kept on a resumed run. A drop failure propagates out of success() and skips
    // super.success().
    if (cacheInfo != null && !this.resume) cacheInfo.drop(this.vectorService.getId(), null);
    super.success();
  }

  private void buildStages() {
    // Replaces any existing stage list, so only these level groups remain.
    this.stages = new ArrayList<>();
    // 生产瓦片阶段的下钻量
    int interval = this.beginLevel <= 10 ? 0 : CUT_INTERVAL;
    int end = this.beginLevel;

    // With interval 0, stages hold one level each until one ends at 10 or deeper, then the
    // interval becomes 2. A remainder of three levels or fewer is folded in. For levels 5 to 15
    // the stages are 5 through 10 singly, then 11 plus 2 gives 13, leaving two levels, so the last
    // stage is 11-15.
    for (int start = this.beginLevel; start <= this.endLevel; start = end + 1) {
      end = start + interval < this.endLevel ? start + interval : this.endLevel;
      if (this.endLevel - end <= 3) end = this.endLevel;

      if (end >= 10) {
        interval = CUT_INTERVAL;
      }
      ITileConsumer tileConsumer = this.createConsumer(start, end);
      String consumeStageName = "生产" + start + "至" + end + "级别瓦片";
      ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(this.cutLogger);
      this.stages.add(stage);
    }
  }

  @Override
  public void release() {
    // Only the task's own cut pool is shut down. The handler executor may come from outside and is
    // left running.
    if (null != this.cutExecutor && !this.cutExecutor.isShutdown()) {
      this.cutExecutor.shutdown();
    }
    super.release();
  }
}
