/*
 * Regenerates utfgrid tiles inside a list of update regions and writes them to the service's
 * utfgrid Mongo collection. The constructor rejects services without utfgrid info or storage info,
 * and takes the level range from that storage. init must then run to create the saver, executors
 * and grid before buildStages turns them into stages. The first stage works at endLevel + 1 with a
 * cell built with true. After it, one stage per level runs from endLevel down to beginLevel, all
 * sharing a second cell built with false. Every consumer shares one saver, the main executor, the
 * timestamp and the removeOldTile flag.
 */
package com.gartalix.tiledispatch.task.task.update;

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
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractUpdateTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 更新utfgrid矢量瓦片任务
 */
public class UtfgridTileUpdateTask extends AbstractUpdateTask {
  IVectorService vectorService;
  MongodbDataSource mongodbDataSource; //utfgrid存储所在的mongodb
  MongoTileSaver saver;//utfgrid瓦片的mongo存储
  Integer beginLevel;//开始层级
  Integer endLevel;//结束层级
  ExecutorService cutExecutor;
  boolean useServiceStorage = true;//是否使用服务存储
  List<String> updateRegions;//更新区域
  /**
   * Epoch milliseconds written onto every cell and update handler; one value serves the whole
   * task.
   */
  long timestamp;

  public UtfgridTileUpdateTask(String name, IVectorService vectorService, List<String> updateRegions,
      Long timestamp) {
    super(name);
    this.vectorService = vectorService;
    IUtfgridInfo utfgridInfo = this.vectorService.getUtfgridInfo();
    if (utfgridInfo == null) {//未提供utfgrid服务
      throw new RuntimeException("未提取的服务无法更新");
    }
    IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
    if (storageInfo == null) {//未提供utfgrid服务
      throw new RuntimeException("未提取的服务无法更新");
    }
    // The storage's data source bean is cast to MongodbDataSource, so any other bean type fails
    // here with a ClassCastException.
    mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
    beginLevel = storageInfo.getStartLevel();
    endLevel = storageInfo.getEndLevel();
    this.updateRegions = updateRegions;
    // A null timestamp falls back to the construction time from Date.getTime.
    this.timestamp = (timestamp == null ? (new Date()).getTime() : timestamp);
  }

  @Override
  public void init() {
    // Repeated calls return here, so the saver, pools and stages are built only once.
    if (isInit) {
      return;
    }
    isInit = true;
    // The saver must exist before buildStages, because createConsumer hands this.saver to every
    // handler.
    this.saver = this.createTileSaver(this.getStorageName());
    // Pool sizes follow the core count: with 8 cores a newly created main executor gets 8 threads
    // and the cut pool gets 16.
    int taskNum = Runtime.getRuntime().availableProcessors();
    // An executor that was set from outside is kept as it is.
    if (executor == null) {
      executor = new DoubleQueueExecutor(taskNum);
    }
    cutExecutor = new DoubleQueueExecutor(taskNum * 2);
    // grid has to be set before buildStages, since getTileScroll passes it to every
    // WktArrayScroll.
    grid = vectorService.getGridTree();
    try {
      Thread.sleep(1000);
    } catch (InterruptedException interruptedException) {
      interruptedException.printStackTrace();
      // The interrupt flag is restored, and init still goes on to build the stages.
      Thread.currentThread().interrupt();
    }
    buildStages();
  }

  private String getStorageName() {
    // A service id "roads" gives the collection "roads_utfgrid".
    return vectorService.getId() + "_utfgrid";
  }

  /**
   * 构建任务
   */
  private void buildStages() {
    this.stages = new ArrayList<>();
    UtfGridCell cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(),
        vectorService.getClient().getMapServerAccess(), true);//生产结束层级下一级的utfgrid瓦片
    cell.setTimestamp(timestamp);
    cell.setRemoveOldTile(removeOldTile);
    // Stage order example: beginLevel 3 and endLevel 5 give stages for levels 6, 5, 4 and 3, that
    // is endLevel - beginLevel + 2 stages.
    ITileScroll scroll = getTileScroll(endLevel + 1);
    ITileConsumer tileConsumer = createConsumer(cell, scroll);
    String consumeStageName = "生产第" + (endLevel + 1) + "级别utfgrid瓦片";
    ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
    stage.setLogger(cutLogger);
    stages.add(stage);

    // This one cell is reused by every per-level stage below.
    cell = new UtfGridCell(vectorService.getId(), vectorService.getUtfgridInfo(),
        vectorService.getClient().getMapServerAccess(), false);//由结束层级到开始层级逐级生产utfgrid瓦片
    cell.setTimestamp(timestamp);
    cell.setRemoveOldTile(removeOldTile);
    // If beginLevel exceeds endLevel, the loop adds nothing and only the endLevel + 1 stage
    // remains.
    for (int level = endLevel; level >= beginLevel; level--) {
      scroll = getTileScroll(level);
      tileConsumer = createConsumer(cell, scroll);
      consumeStageName = "生产第" + level + "级别utfgrid瓦片";
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(cutLogger);
      stages.add(stage);
    }
  }


  private ITileScroll getTileScroll(int start) {
    // A new map is built on each call, with the same region list under the key "utflayer" for
    // every level.
    Map<String, List<String>> updateRegionsMap = new HashMap<>();
    updateRegionsMap.put("utflayer", updateRegions);
    return new WktArrayScroll(updateRegionsMap, grid, start);
  }

  /**
   * 创建消费者
   *
   * @param cell   切割构造元素
   * @param scroll 瓦片范围
   * @return 消费者
   */
  private ITileConsumer createConsumer(UtfGridCell cell, ITileScroll scroll) {
    ITileHandlerStream handlerStream = new UtfGridUpdateHandler(executor, 1,
        cell, this.saver, timestamp, removeOldTile);
    handlerStream.setResume(resume);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    // Each consumer is initialized while the stages are built inside init, before any stage runs.
    tileConsumer.init();
    return tileConsumer;
  }

  /**
   * 生成mongo瓦片存储者
   *
   * @param collectionName 集合名称
   * @return saver
   */
  private MongoTileSaver createTileSaver(String collectionName) {
    // The collection name arrives from init as the service id plus "_utfgrid", and init is called
    // on the saver before it is handed back.
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(),
        collectionName);
    tileSaver.init();
    return tileSaver;
  }

  @Override
  public void release() {
    // Only the task's own cut pool is shut down. The main executor may come from outside and is
    // left running.
    if (null != cutExecutor && !cutExecutor.isShutdown()) {
      cutExecutor.shutdown();
    }
    super.release();
  }
}
