/*
 * Rebuilds the utfgrid tiles of a vector service inside a list of update regions and stores them
 * in a separate Mongo collection. The constructor requires the service's utfgrid info and its
 * storage, which supply the Mongo source and level range. init() makes the saver, the executors
 * and the grid, then the stages. Stages are built one level each. The first covers a level one
 * deeper than the stored end and has its own cell. The stored levels follow from deepest to
 * shallowest and share a second cell.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.UtfGridCell;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.update.UtfGridUpdateHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.WktArrayScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * utfgrid瓦片生产
 */
public class UtfgridTileUpdateTask extends AbstractTileDispatchTask {
  IVectorService vectorService;
  MongodbDataSource mongodbDataSource;
  MongoTileSaver saver;
  /**
   * These Integer fields hide the inherited fields of the same name. Every read in this class uses
   * them.
   */
  Integer beginLevel;
  Integer endLevel;
  /**
   * Made in init and shut down in release.
   */
  ExecutorService cutExecutor;
  boolean useServiceStorage = true;
  List<String> updateRegions;
  long timestamp;

  public UtfgridTileUpdateTask(
      String name, IVectorService vectorService, List<String> updateRegions, Long timestamp) {
    super(name);
    this.vectorService = vectorService;

    IUtfgridInfo utfgridInfo = this.vectorService.getUtfgridInfo();
    // Without utfgrid info, or without storage under it, the service was never extracted and
    // construction fails.
    if (utfgridInfo == null) throw new RuntimeException("未提取的服务无法更新");

    IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
    if (storageInfo == null) throw new RuntimeException("未提取的服务无法更新");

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

    // The saver writes to the collection named by the service id plus _utfgrid.
    this.saver = this.createTileSaver(this.getStorageName());
    int taskNum = Runtime.getRuntime().availableProcessors();
    if (this.executor == null) {
      this.executor = new DoubleQueueExecutor(taskNum);
    }
    this.cutExecutor = new DoubleQueueExecutor(taskNum * 2);

    // Must be set before buildStages, since every scroll is built over this grid.
    this.grid = this.vectorService.getGridTree();
    try {
      // Pauses one second before building stages. An interrupt is printed and kept on the thread,
      // and the stages are still built.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
    this.buildStages();
  }

  private String getStorageName() {
    return this.vectorService.getId() + "_" + "utfgrid";
  }

  private void buildStages() {
    this.stages = new ArrayList<>();

    // The first cell, flagged true, serves only the extra level endLevel + 1.
    UtfGridCell cell =
        new UtfGridCell(
            this.vectorService.getId(),
            this.vectorService.getUtfgridInfo(),
            this.vectorService.getClient().getMapServerAccess(),
            true);
    cell.setTimestamp(this.timestamp);
    // For stored levels 3 to 5, stages are built for 6, then 5, 4 and 3.
    ITileScroll scroll = this.getTileScroll(this.endLevel + 1);
    ITileConsumer tileConsumer = this.createConsumer(cell, scroll);
    String consumeStageName = "生产第" + (this.endLevel + 1) + "级别utfgrid瓦片";
    ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
    stage.setLogger(this.cutLogger);
    this.stages.add(stage);

    // A second cell, flagged false, is shared by the consumers of every stored level.
    cell =
        new UtfGridCell(
            this.vectorService.getId(),
            this.vectorService.getUtfgridInfo(),
            this.vectorService.getClient().getMapServerAccess(),
            false);
    cell.setTimestamp(this.timestamp);
    // Descends from endLevel to beginLevel, one stage per level. If beginLevel exceeds endLevel,
    // only the extra level's stage exists.
    for (int level = this.endLevel; level >= this.beginLevel; level--) {
      scroll = this.getTileScroll(level);
      tileConsumer = this.createConsumer(cell, scroll);
      consumeStageName = "生产第" + level + "级别utfgrid瓦片";
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(this.cutLogger);
      this.stages.add(stage);
    }
  }

  private ITileScroll getTileScroll(int start) {
    Map<String, List<String>> updateRegionsMap = new HashMap<>();
    // All regions go under the single key utflayer.
    updateRegionsMap.put("utflayer", this.updateRegions);
    return new WktArrayScroll(updateRegionsMap, this.grid, start);
  }

  private ITileConsumer createConsumer(UtfGridCell cell, ITileScroll scroll) {

    // Every handler shares the task executor, the one saver and the task timestamp. Only the cell
    // and scroll differ per stage.
    ITileHandlerStream handlerStream =
        new UtfGridUpdateHandler(this.executor, 1, (TileCutterCell) cell, this.saver, this.timestamp);
    handlerStream.setResume(this.resume);

    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(this.cutLogger);
    // Initialised while the stages are built, not when each stage runs.
    tileConsumer.init();
    return tileConsumer;
  }

  private MongoTileSaver createTileSaver(String storageName) {

    MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    return tileSaver;
  }

  @Override
  public void release() {
    // Only the task's own cutter pool is shut down. The handler executor may come from outside and
    // is left running.
    if (null != this.cutExecutor && !this.cutExecutor.isShutdown()) {
      this.cutExecutor.shutdown();
    }
    super.release();
  }
}
