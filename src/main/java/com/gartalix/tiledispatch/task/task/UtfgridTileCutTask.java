/*
 * Builds and runs a UTFGrid extraction task for one vector service, writing its tiles into a
 * MongoDB collection named after the service. init validates the service's polygon layers and the
 * vector tile storage used as input. It then records an incomplete UTFGrid storage entry in the
 * service metadata, opens the savers and thread pools, waits for the metadata to sync, and builds
 * the stages. Those stages first lay out tiles down to endLevel+1, then fill that base level from
 * map data, and then fill each level from endLevel up to beginLevel. success marks the storage
 * completed and saves it again; release shuts down only the task's own cut pool. The data service
 * setters must be called before init, because checkService and getVtileStorageInfo read them.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.gis.vector_cut.screenloction.cell.UtfGridCell;
import com.gartalix.tiledispatch.producer.cell.TileServerLayoutCell;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;
import com.gartalix.service.config.vector_service.utfgrid.IUtfgridInfo;
import com.gartalix.spatial.Constants;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileLayoutDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.UtfgridMongoDataScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.stage.TileProduceStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task whose stage list is built once in init, in a fixed top-down order where each lower level is
 * derived from the level just below it.
 */
public class UtfgridTileCutTask extends AbstractTileDispatchTask {

  private static Logger logger = LoggerFactory.getLogger(UtfgridTileCutTask.class);

  /**
   * Static, so a positive global override written by one init stays in place for every later
   * instance in the same JVM.
   */
  private static int SYNC_TIMEOUT_MILLIS = 30000;

  IVectorService vectorService;

  MongodbDataSource mongodbDataSource;
  //utfgrid 保存器
  MongoTileSaver saver;
  //矢量瓦片 保存器
  List<MongoTileSaver> vtileSaver;

  /**
   * Inclusive range of UTFGrid levels to extract; level endLevel+1 must be covered by every input
   * vector tile storage.
   */
  Integer beginLevel;
  Integer endLevel;
  /**
   * Pool with twice the processor count, handed to the layout cell and shut down in release.
   */
  ExecutorService cutExecutor;

  /**
   * 使用矢量服务配置的存储作为输入
   */
  boolean useServiceStorage = true;
  /**
   * 矢量服务或图层关联的数据服务ID
   */
  String dataServiceId = "";

  public UtfgridTileCutTask(String name, IVectorService vectorService,
      MongodbDataSource dataSource, Integer beginLevel, Integer endLevel, String bbox) {
    // The bbox given here replaces the service bbox that the delegated constructor has just
    // assigned.
    this(name, vectorService, dataSource, beginLevel, endLevel);
    this.bbox = bbox;
  }

  public UtfgridTileCutTask(String name, IVectorService vectorService,
      MongodbDataSource dataSource, Integer beginLevel, Integer endLevel) {
    super(name + "-UTFGrid-Task");
    this.vectorService = vectorService;
    this.mongodbDataSource = dataSource;
    this.beginLevel = beginLevel;
    this.endLevel = endLevel;
    // By default the task covers the whole extent of the service.
    this.bbox = vectorService.getBbox();
  }


  @Override
  public void init() {
    // The flag is set before validation, so if checkService throws, a later init call returns
    // early without building any stages.
    if (isInit) {
      return;
    }
    isInit = true;
    //检查utfgrid 源头数据是否齐全
    checkService();
    //在矢量服务中落地 utfgridinfo  元数据配置
    IStorageInfo storageInfo = createStorageInfo();
    // The storage entry is attached and persisted before any saver is opened, so the metadata
    // points at the collection the stages will fill.
    IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
    utfgridInfo.setStorageInfo(storageInfo);
    try {
      vectorService.getClient().getVectorServiceManager().update(vectorService);
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(
          "地图服务" + vectorService.getId() + "更新保存utfgrid元数据失败！" + e.getMessage(), e);
      // A failed save aborts init, and no savers or executors are created.
      throw new RuntimeException(e);
    }

    // Unless resuming, this drops the existing UTFGrid data before the collection is reopened.
    saver = this.createTileSaver(this.getStorageName());
    vtileSaver = this.getVtileSaver(vectorService);

    int taskNum = Runtime.getRuntime().availableProcessors();
    // An executor supplied from outside is kept; otherwise the pool is sized to the core count, so
    // 8 cores give 8 threads here and 16 for cutExecutor.
    if (executor == null) {
      executor = new DoubleQueueExecutor(taskNum);
    }
    cutExecutor = new DoubleQueueExecutor(taskNum * 2);

    // The grid must be set before buildStages, because both the producer and every scroll read it.
    this.grid = vectorService.getGridTree();

    try {
      // Zero or negative settings leave the current value unchanged, which is 30000 ms unless an
      // earlier run changed it.
      if(GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS > 0) {
        SYNC_TIMEOUT_MILLIS = GlobalTileSettings.UTFGRID_SYNC_TIMEOUT_MILLIS;
      }
      logger.info("等待utrgrid元数据信息同步， {} ms", SYNC_TIMEOUT_MILLIS);
      // Blocks init for the whole wait. An interrupt cuts the wait short and is kept on the thread;
      // the stages are still built.
      Thread.sleep(SYNC_TIMEOUT_MILLIS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }

    buildStages();
  }

  private IStorageInfo createStorageInfo() {
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(this.beginLevel);
    storageInfoBean.setEndLevel(endLevel);
    storageInfoBean.setStorageName(this.getStorageName());
    // Stays false until success flips it, so a half-built collection is recorded as incomplete.
    storageInfoBean.setCompleted(false);
    return new StorageInfoShell(vectorService.getClient(), storageInfoBean);
  }

  private void checkService() {
    IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
    if (utfgridInfo == null) {
      throw new RuntimeException("服务 " + vectorService.getId() + " 不包含utfgrid信息， 无法提取");
    }
    Iterator<ILayer> iterator = vectorService.getLayerMap().values().iterator();
    // Merge fields are split on commas without trimming, so each entry must match a dataset field
    // name exactly.
    String[] mergeFields = vectorService.getUtfgridInfo().getMergeFields().split(",");
    List<String> ignoreLayers = new ArrayList<>();
    //检查所有图层
    while (iterator.hasNext()) {
      ILayer layer = iterator.next();
      // Layers with a null data service id are never equal and are ignored; with the default empty
      // id, only layers reporting an empty id are checked.
      if (!this.dataServiceId.equals(layer.getDataServiceId())) {
        //不处理其它数据服务的图层
        ignoreLayers.add(layer.getId());
        continue;
      }

      // The dataset comes from the first level entry; a layer with an empty level map throws
      // NoSuchElementException here.
      IDataSet dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
      Constants.GEO_TYPE geometryType = dataSet.getGeometryType();
      if (geometryType != Constants.GEO_TYPE.POLYGON && geometryType != Constants.GEO_TYPE.MULTIPOLYGON) {
        throw new RuntimeException(
            "服务 " + vectorService.getId() + "的图层 " + layer.getId() + " 不是面状图层，无法提取");
      }
      String idField = dataSet.getIdField();
      Optional<String> hasIdFieldInMerge = Arrays.stream(mergeFields).filter(field -> {
        return idField.equals(field);
      }).findFirst();
      if (hasIdFieldInMerge.isPresent()) {
        throw new RuntimeException("融合字段不能包括主键字段");
      }
      List<String> fieldsArr = Arrays.asList(dataSet.getFieldsArr());
      for (int i = 0; i < mergeFields.length; i++) {
        if (!fieldsArr.contains(mergeFields[i])) {
          throw new RuntimeException("图层" + layer.getId() + "不包含融合字段" + mergeFields[i]);
        }
      }
    }
    String ignoLayers = StringUtils.join(ignoreLayers, ',');
    logger.info("不参与UTFGrid生成的图层：" + ignoLayers);
    // Layer ids that are skipped are stored comma-joined on the UTFGrid bean, and init persists
    // them with the storage entry.
    vectorService.getUtfgridInfo().getBean().setIgnoreLayer(ignoLayers);
    List<IStorageInfo> storageInfoList = getVtileStorageInfo(vectorService);
    if (storageInfoList == null || storageInfoList.isEmpty()) {
      throw new RuntimeException("服务 " + vectorService.getId() + " 没有预热瓦片，无法提取");
    }
    //检查矢量瓦片存储是否包含endLevel+1级别
    for (IStorageInfo storageInfo : storageInfoList) {
      int cutStartLevel = storageInfo.getStartLevel();
      int cutEndLevel = storageInfo.getEndLevel();
      int utfEndLevel = this.endLevel;
      // Example: with endLevel 14, a storage covering 0–15 passes, while one covering 0–14 or
      // 15–18 fails only if 15 is outside it, so 0–14 throws and 15–18 passes.
      if (utfEndLevel + 1 >= cutStartLevel && utfEndLevel + 1 <= cutEndLevel) {
        continue;
      }
      throw new RuntimeException("需要从提取终止级别的下一级的矢量瓦片开始构建utfgrid，" +
          "但该级别目前没有预热瓦片");
    }
  }

  @Override
  public void success() throws Exception {
    IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
    IStorageInfo storageInfo = utfgridInfo.getStorageInfo();
    // The service is marked completed before saving. If the save fails it is logged and rethrown,
    // so super.success() does not run and the task ends in error.
    storageInfo.setCompleted(true);
    // 落地配置
    try {
      vectorService.getClient().getVectorServiceManager().update(vectorService);
    } catch (Exception e) {
      e.printStackTrace();
      logger.error(
          "地图服务" + vectorService.getId() + "更新保存utfgrid状态失败！" + e.getMessage(), e);
      throw e;
    }
    super.success();
  }

  private String getStorageName() {
    // Serves both as the Mongo collection name and as the storage name recorded in the metadata.
    return this.vectorService.getId() + "_utfgrid";
  }

  /**
   * Example: grid begin level 0, beginLevel 5, endLevel 10 gives one produce stage for levels
   * 0–11, one base stage for 11, then stages for 10, 9 … 5, eight stages in all.
   */
  private void buildStages() {
    this.stages = new ArrayList<>();
    UtfGridCell cell = null;
    int start, end, level;
    start = grid.getBeginLevel();
    end = endLevel + 1;
    String produceStageName = "生产" + start + "至" + end + "级别瓦片框架";
    TileServerLayoutCell layoutCell = new TileServerLayoutCell(this.vectorService, cutExecutor);
    // The layout cell is centred on the base level end, with a downward depth of 0.
    layoutCell.setMainLevel(end);
    layoutCell.setDown(0);
    ITileProducer producer = this.createProducer(start, end, layoutCell);
    ITaskStage stage = new TileProduceStage(produceStageName, producer, null, null);
    stage.setLogger(cutLogger);
    stages.add(stage);
    // 读取第endLevel+1级别的地图数据生成utfgrid
    cell = new UtfGridCell(this.vectorService.getId(), this.vectorService.getUtfgridInfo(),
        this.vectorService.getClient().getMapServerAccess(), true);
    // The scroll reads the layout documents at level end from the same saver collection that the
    // consumer writes to.
    ITileScroll scroll = new UtfgridMongoDataScroll<>(end, grid, saver, null, true);
    ITileConsumer tileConsumer = createConsumer(cell, scroll, endLevel + 1);
    String consumeStageName = "生产底层第" + end + "级别utfgrid瓦片";
    stage = new TileConsumeStage(consumeStageName, tileConsumer);
    stage.setLogger(cutLogger);
    stages.add(stage);

    // 创建读取utfgrid第endLevel级别的数据到mongodb
    cell = new UtfGridCell(this.vectorService.getId(), this.vectorService.getUtfgridInfo(),
        this.vectorService.getClient().getMapServerAccess(), false);
    // 做一遍endLevel..beginLevel的裁切
    for (level = endLevel; level >= beginLevel; level--) {
      scroll = new UtfgridMongoDataScroll<>(level, this.grid, saver, null, true);
      tileConsumer = createConsumer(cell, scroll, level);
      consumeStageName = "生产第" + level + "级别utfgrid瓦片";
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(cutLogger);
      stages.add(stage);
    }
  }

  private ITileProducer createProducer(int beginLevel, int endLevel, TileServerLayoutCell cell) {
    // Layout documents go into the UTFGrid saver on the main executor, and the producer is
    // initialised before it is returned.
    TileLayoutProducer tileProducer = new TileLayoutProducer(cell, saver,
        executor, beginLevel, endLevel, this.grid, this.bbox, this.vectorService.getId(),
        new TileLayoutDocumentEncoder());
    tileProducer.setUtfgrid(true);
    tileProducer.setLogPool(logPool);
    tileProducer.setLogger(cutLogger);
    tileProducer.init();
    return tileProducer;
  }


  private ITileConsumer createConsumer(UtfGridCell cell, ITileScroll scroll, Integer level) {
    // Each level gets its own handler on the shared executor, all writing into the one UTFGrid
    // collection; resume is passed through to every handler.
    ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1, cell,
        saver, new TileDataDocumentEncoder());
    handlerStream.setResume(resume);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  private MongoTileSaver createTileSaver(String collectionName) {
    if (!resume) {
      IUtfgridInfo utfgridInfo = vectorService.getUtfgridInfo();
      if (utfgridInfo != null) {
        // Only a fresh run clears the old output; a resumed run keeps what earlier runs already
        // wrote.
        utfgridInfo.drop();
      }
    }
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), collectionName);
    tileSaver.setEnableSharding(true);
    tileSaver.init();
    return tileSaver;
  }

  public void setUseServiceStorage(boolean useServiceStorage) {
    // Takes effect only if called before init; setUseDataStorageId also sets it.
    this.useServiceStorage = useServiceStorage;
  }


  /**
   * 获取作为输入的矢量瓦片存储信息：矢量服务的存储，或所选数据服务的存储
   *
   * @param vectorService 矢量服务
   * @return 存储信息列表
   */
  private List<IStorageInfo> getVtileStorageInfo(IVectorService vectorService) {
    List<IStorageInfo> list = new ArrayList<>();
    IStorageInfo storageInfo = vectorService.getStorageInfo();
    // Service storage is used only when it exists and the flag is on; otherwise each matching
    // layer adds its data service storage, and layers without one are skipped. An empty result
    // makes checkService throw.
    if (storageInfo != null && this.useServiceStorage) {
      list.add(storageInfo);
    } else {
      Iterator<ILayer> iterator = vectorService.getLayerMap().values().iterator();
      while (iterator.hasNext()) {
        ILayer layer = iterator.next();
        //不处理其它数据服务的图层
        if (!this.dataServiceId.equals(layer.getDataServiceId())) {
          continue;
        }
        IDataSet dataSet = layer.getLevelMap().values().iterator().next().getDataSet();
        // 获取数据服务存储信息
        storageInfo = dataSet.getDataService().getStorageInfo();
        if (storageInfo != null) {
          list.add(storageInfo);
        }
      }

    }
    return list;
  }

  /**
   * 获取服务的瓦片落地的存储实例
   *
   * @param vectorService 矢量服务
   * @return 存储实例列表
   */
  private List<MongoTileSaver> getVtileSaver(IVectorService vectorService) {
    // Runs after checkService in init, so the list has at least one storage; a data source bean
    // that is not a MongodbDataSource throws ClassCastException.
    List<IStorageInfo> storageInfoList = getVtileStorageInfo(vectorService);
    List<MongoTileSaver> list = new ArrayList<>(storageInfoList.size());
    for (IStorageInfo storageInfo : storageInfoList) {
      MongodbDataSource mongodbDataSource = (MongodbDataSource) storageInfo.getDataSource()
          .getBean();
      MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(),
          storageInfo.getStorageName());
      tileSaver.setEnableSharding(true);
      tileSaver.init();
      list.add(tileSaver);
    }
    return list;
  }


  /**
   * 指定数据服务ID作为UTFGrid的输入
   *
   * @param dataServiceId 数据服务ID
   */
  public void setPickDataServiceId(String dataServiceId) {
    // Changes only the layer filter; whether the service storage is used as input is left as it
    // is.
    this.dataServiceId = dataServiceId;
  }

  /**
   * 指定数据服务的存储作为UTFGrid的输入
   *
   * @param dataServiceId 数据服务ID
   */
  public void setUseDataStorageId(String dataServiceId) {
    // Switches the input to the per-layer data service storage, even when the service has its own
    // storage.
    this.useServiceStorage = false;
    this.dataServiceId = dataServiceId;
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
