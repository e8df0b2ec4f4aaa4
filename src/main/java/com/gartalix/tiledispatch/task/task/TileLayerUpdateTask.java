/*
 * Re-cuts the stored tiles of one layer inside a list of update regions, then drops the caches of
 * every vector service that reads the same data service. The constructor resolves the data
 * service, Mongo source and level range from the layer's first level. init() builds the saver and
 * executor, then one consume stage per group of levels. Each stage pairs a region scroll at its
 * top level with an update handler that drills down through the rest of the group and writes
 * through the shared saver.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.gis.vector_cut.screenloction.cell.LayerTileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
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
import com.gartalix.spatial.grid.Grid;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.update.VectorLayerUpdateHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.WktArrayScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 瓦片生产
 */
public class TileLayerUpdateTask extends AbstractTileDispatchTask {
  Logger logger = LoggerFactory.getLogger(TileLayerUpdateTask.class);
  ILayer layer;
  MongodbDataSource mongodbDataSource;
  MongoTileSaver saver;
  /**
   * Defaults to all, but the constructor always overwrites it. Label selects the label storage,
   * and the value goes to every cutter cell.
   */
  LAYER_TYPE layerType = LAYER_TYPE.all;
  /**
   * Levels drilled per stage once a stage ends at level 10 or deeper. Shallower starts use 2.
   */
  public static final int CUT_INTERVAL = 4;
  List<String> updateRegions;
  /**
   * Epoch milliseconds handed to every update handler.
   */
  long timestamp;
  IDataService dataService;

  public TileLayerUpdateTask(
      String name,
      ILayer layer,
      Grid grid,
      LAYER_TYPE layerType,
      List<String> updateRegions,
      Long timestamp) {
    super(name);
    this.layer = layer;
    this.grid = grid;
    this.layerType = layerType;
    this.updateRegions = updateRegions;
    // Must run before the storage lookup, since the storage info, Mongo source and level range all
    // come from this data service.
    this.dataService = this.getDataService();
    IStorageInfo storageInfo = this.dataService.getStorageInfo();
    // A service that was never cut has no storage info and cannot be updated, so construction
    // fails.
    if (storageInfo == null) throw new RuntimeException("未切片的服务无法更新");
    // Expects the storage's data source bean to be a MongodbDataSource. Any other type throws
    // ClassCastException here.
    this.mongodbDataSource =
        (MongodbDataSource) storageInfo.getDataSource().getBean(); // 从服务中获取
    this.beginLevel = storageInfo.getStartLevel();
    this.endLevel = storageInfo.getEndLevel();

    // A null timestamp falls back to the current time in milliseconds.
    this.timestamp = timestamp == null ? new Date().getTime() : timestamp;
  }

  @Override
  public void init() {
    // Makes init idempotent, so a second call keeps the stages built by the first.
    if (this.isInit) return;
    this.isInit = true;

    this.saver = this.createTileSaver();
    // An executor set before init is kept. Otherwise one sized to the processor count is made.
    if (this.executor == null) {
      int taskNum = Runtime.getRuntime().availableProcessors();
      this.executor = new DoubleQueueExecutor(taskNum);
    }

    ProcessList.clearCache();

    this.buildStages(LAYER_TYPE.layer);
  }

  private void buildStages(LAYER_TYPE layerType) {
    // 生产瓦片阶段的下钻量
    int interval = this.beginLevel < 10 ? 2 : CUT_INTERVAL;
    int end = this.beginLevel;
    ITaskStage stage = null;
    // Splits beginLevel..endLevel into consecutive stages. End is start plus interval, capped at
    // endLevel. A remainder of two levels or fewer is folded into the current stage, and the
    // interval grows to 4 once a stage ends at 10 or deeper. For levels 3 to 14 the stages are
    // 3-5, 6-8 and 9-11, after which the interval becomes 4. Then 12 plus 4 is capped, giving
    // 12-14.
    for (int start = this.beginLevel; start <= this.endLevel; start = end + 1) {
      end = start + interval < this.endLevel ? start + interval : this.endLevel;
      if (this.endLevel - end <= 2) end = this.endLevel;
      if (end >= 10) {
        interval = CUT_INTERVAL;
      }

      Integer filterLevel = null;
      ITileConsumer tileConsumer = this.createConsumer(start, end, filterLevel);

      String consumeStageName = "生产" + start + "至" + end + "级别瓦片";
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(this.cutLogger);
      this.stages.add(stage);
    }
  }

  private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
    TileCutterCell cutterCell = new LayerTileCutterCell(this.layer, this.layerType);
    // Drill depth below the scroll level, so one stage covers start through end. For 9-11 it is 2.
    cutterCell.setDown(end - start);
    // Every stage's handler shares the task executor, the single saver made in init and the same
    // timestamp.
    ITileHandlerStream handlerStream =
        new VectorLayerUpdateHandler(this.executor, 1, cutterCell, this.saver, this.timestamp);
    handlerStream.setResume(this.resume);
    ITileScroll scroll = this.getTileScroll(start);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(this.cutLogger);
    // The consumer is initialised while the stages are built, not when its stage runs.
    tileConsumer.init();
    return tileConsumer;
  }

  private ITileScroll getTileScroll(int start) {
    Map<String, List<String>> updatesMap = new HashMap<>();
    // The scroll is keyed by this layer's id with the task's region list. Each stage gets a fresh
    // scroll starting at its own top level.
    updatesMap.put(this.layer.getId(), this.updateRegions);
    return new WktArrayScroll(updatesMap, this.grid, start);
  }

  private MongoTileSaver createTileSaver() {
    String storageName = this.dataService.getStorageName();
    // Label tiles go to the data service's label storage. Every other layer type uses the main
    // storage name.
    if (this.layerType == LAYER_TYPE.label) {
      storageName = this.dataService.getLabelStorageName();
    }
    MongoTileSaver tileSaver = new MongoTileSaver(this.mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    return tileSaver;
  }

  private IDataService getDataService() {
    // Takes the data service of whichever level the level map yields first. An empty level map
    // makes next() throw NoSuchElementException, which aborts construction.
    return this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
  }

  @Override
  public void success() throws Exception {
    Client client = this.dataService.getClient();
    IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();

    QueryFilter queryFilter = new QueryFilter();
    List<IVectorService> services = vectorServiceManager.list(queryFilter);
    // A service matches when any level of any of its layers reads from this task's data service.
    // The match returns at once, so a service is scanned only up to its first hit.
    services
        .stream()
        .filter(
            service -> {
              Iterator<ILayer> it = service.getLayerMap().values().iterator();
              while (it.hasNext()) {
                ILayer layer = it.next();
                Iterator<ILayerLevel> levelIterator = layer.getLevelMap().values().iterator();
                while (levelIterator.hasNext()) {
                  ILayerLevel level = levelIterator.next();
                  if (this.dataService.getId().equals(level.getDataSet().getDataService().getId())) {
                    return true;
                  }
                }
              }
              return false;
            })
        .forEach(
            service -> {
              ICacheable cacheable = service.getCacheInfo();
              // On a resumed run caches are left in place. Otherwise each matching service's cache
              // is dropped, with null as the second argument.
              if (cacheable != null && !this.resume) {
                try {
                  cacheable.drop(service.getId(), null);
                } catch (Exception e) {
                  // drop throws checked exceptions, which the lambda cannot rethrow, so they are
                  // wrapped. The unchecked exception stops the remaining drops and skips
                  // super.success().
                  throw new RuntimeException(e);
                }
              }
            });
    super.success();
  }
}
