/*
 * Rolls back tiles in given update regions, in either a vector service's tile or UTF-grid storage
 * or a data service's layer or label storage. Both public constructors resolve the storage record,
 * its MongoDB source and its level range. init() opens a saver on that storage and builds one
 * consume stage per level, each scrolling the update regions and handing the tiles to a rollback
 * handler with the task's timestamps. success() drops the cache of the vector service, or of every
 * vector service whose layers use the data service.
 */
package com.gartalix.tiledispatch.task.task;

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
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.service.manager.vector_service.IVectorServiceManager;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.UpdateRollbackHandler;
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

import org.apache.commons.lang3.ObjectUtils;

/**
 * 更新回滚
 */
public class UpdateRollbackTask extends AbstractTileDispatchTask {

  MongodbDataSource mongodbDataSource;
  MongoTileSaver saver;
  /**
   * 每次切割cut的层级数目
   */
  public static final int CUT_INTERVAL = 2;
  /**
   * 任务专用消费线程池
   */
  ExecutorService cutExecutor;
  Map<String, List<String>> updateRegions;
  long timestamp;
  Long nextTime;
  IVectorService vectorService;
  IDataService dataService;
  IStorageInfo storageInfo;
  LAYER_TYPE layerType;

  /**
   * 创建更新回滚任务
   * @param name           回滚任务名
   * @param vectorService  矢量服务
   * @param isUtf 是否 回滚utf
   * @param grid           瓦片系统
   * @param updateRegions  更新区域
   * @param timestamp 更新时间
   * @param nextTime 下次更新时间
   */
  public UpdateRollbackTask(String name, IVectorService vectorService, boolean isUtf, IGridSystem grid,
                            Map<String, List<String>> updateRegions, Long timestamp, Long nextTime) {
    this(name,grid,updateRegions,timestamp,nextTime);
    this.vectorService = vectorService;
    // The service's tile storage is the default; isUtf switches to the UTF-grid storage and fails
    // if the service has none.
    this.storageInfo = this.vectorService.getStorageInfo();
    if (isUtf) {
      IUtfgridInfo utfgridInfo = this.vectorService.getUtfgridInfo();
      if (utfgridInfo == null) {
        throw new RuntimeException("缺少utf信息，无法回滚");
      }
      storageInfo = utfgridInfo.getStorageInfo();
    }
    // Checked after the UTF switch, so either path fails here when no storage record exists.
    if (storageInfo == null){
      throw new RuntimeException("缺少瓦片库信息，无法回滚");
    }
    // The source and level range come from the storage record, so the rollback covers the levels
    // that storage records.
    mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
    this.beginLevel = storageInfo.getStartLevel();
    this.endLevel = storageInfo.getEndLevel();
    // bbox is set only on this path; the data-service constructor leaves it unset.
    this.bbox = vectorService.getBbox();
  }

  public UpdateRollbackTask(String name, IDataService dataService, LAYER_TYPE layerType, IGridSystem grid,
                            Map<String, List<String>> updateRegions, Long timestamp, Long nextTime){
    this(name,grid,updateRegions,timestamp,nextTime);
    this.dataService = dataService;
    this.storageInfo = this.dataService.getStorageInfo();
    if (storageInfo == null){
      throw new RuntimeException("缺少瓦片库信息，无法回滚");
    }
    // layerType is set only on this path; on the vector-service path it stays null, which makes
    // createTileSaver() use the plain storage name.
    this.layerType = layerType;
    mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource().getBean();
    this.beginLevel = storageInfo.getStartLevel();
    this.endLevel = storageInfo.getEndLevel();
  }

  /**
   * 创建更新回滚任务
   * @param name           回滚任务名
   * @param grid           瓦片系统
   * @param updateRegions  更新区域
   * @param timestamp 更新时间，为空时取当前时间
   * @param nextTime 下次更新时间
   */
  private UpdateRollbackTask(String name, IGridSystem grid, Map<String, List<String>> updateRegions,
                             Long timestamp, Long nextTime) {
    super(name);
    this.grid = grid;
    this.updateRegions = updateRegions;
    // A null timestamp becomes the current time in milliseconds, so the handlers always receive a
    // value; nextTime may stay null.
    this.timestamp = timestamp == null ? (new Date()).getTime() : timestamp;
    this.nextTime = nextTime;
  }

  /**
   * 拆分子任务，创建任务管理器
   */
  public void init() {
    if (isInit) {
      //已经初始化过，使能不在初始化来调用了
      return;
    }
    isInit = true;
    saver = createTileSaver();
    //创建任务专用生产线程池
    int taskNum = Runtime.getRuntime().availableProcessors();
    if (executor == null) {
      executor = new DoubleQueueExecutor(taskNum);
    }
    ProcessList.clearCache();
    //创建任务专用消费线程池
    cutExecutor = new DoubleQueueExecutor(taskNum * 2);
    buildStages();
  }

  //创建消费者
  private ITileConsumer createConsumer(int level) {
    // Each level gets its own handler, which shares the saver and executor and carries the update
    // time and the next update time.
    ITileHandlerStream handlerStream = new UpdateRollbackHandler(executor, 1,
        saver, timestamp, nextTime);
    ITileScroll scroll = getTileScroll(level);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  private ITileScroll getTileScroll(int start) {
    // One scroll per level over the same updateRegions map, given that level as its start.
    return new WktArrayScroll(updateRegions, grid,start);
  }

  private MongoTileSaver createTileSaver() {
    String storageName = storageInfo.getStorageName();
    // ObjectUtils.equals is null-safe, so a null layerType falls through to the tile storage name;
    // only LAYER_TYPE.label picks the label storage.
    if (ObjectUtils.equals(layerType, LAYER_TYPE.label)) {
      storageName = storageInfo.getLabelStorageName();
    }
    MongoTileSaver  tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    return tileSaver;
  }

  @Override
  public void success() throws Exception {
    // The vector-service path clears only that service's cache; the data-service path clears every
    // vector service that reads from the data service.
    if(vectorService != null){
      //清除缓存
      ICacheable cacheable = vectorService.getCacheInfo();
      if (cacheable != null && !resume) {
        cacheable.drop(vectorService.getId(), null);
      }
    }else {
      if(dataService != null){
        Client client = dataService.getClient();
        IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
        // An empty QueryFilter lists vector services; a service matches when any level of any
        // layer has a dataset whose data service id equals this one.
        List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
        //找出引用该数据服务的矢量服务
        services.stream().filter(service -> {
          for (ILayer layer : service.getLayerMap().values()) {
            for (ILayerLevel level : layer.getLevelMap().values()) {
              if (dataService.getId().equals(level.getDataSet().getDataService().getId())) {
                return true;
              }
            }
          }
          return false;
        }).forEach(service->{
          //清除缓存
          ICacheable cacheable = service.getCacheInfo();
          // Caches are left alone on resume runs. A failed drop is wrapped because the lambda
          // cannot throw checked exceptions, and it stops the remaining drops and super.success().
          if (cacheable != null && !resume) {
            try {
              cacheable.drop(service.getId(), null);
            } catch (Exception exception) {
              throw new RuntimeException(exception);
            }
          }
        });
      }
    }
    super.success();
  }


  // ### 层级子任务规划 ###
  private void buildStages() {
    stages = new ArrayList<>();
    //层级分拆，每个层级一个回滚子任务
    for (int start = beginLevel; start <= endLevel; start++) {
      ITileConsumer tileConsumer = createConsumer(start);
      String consumeStageName = "回滚" + start + "级别瓦片";
      ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(this.cutLogger);
      stages.add(stage);
    }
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
