/*
 * Builds area-statistics tiles for a layer from the feature tiles already stored for its data
 * service, and records them as that service's area tile info. init opens a Mongo saver on the area
 * storage, picks an executor, queues the stages and saves the storage metadata as not completed;
 * success later marks it completed. Stages are queued in this order: lay out the tile frame at the
 * feature-tile level, compute statistics tiles at that level from the feature storage, then merge
 * each lower level from the level above it within the area storage.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.exception.Message;
import com.gartalix.gis.vector_cut.screenloction.cell.AreaUnionCutterCell;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.tiledispatch.producer.cell.TileLayoutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.resources.MongodbDao;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.data_service.tileInfo.AreaTileInfoBean;
import com.gartalix.service.config.data_service.tileInfo.AreaTileInfoShell;
import com.gartalix.service.config.data_service.tileInfo.IAreaTileInfo;
import com.gartalix.service.config.data_service.tileInfo.IFeatureTileInfo;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileDataCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.AreaStatisTileDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.stage.TileProduceStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import org.apache.commons.lang3.StringUtils;

public class AreaUnionCutTask extends AbstractTileDispatchTask {
  /**
   * Source layer; its level map also yields the data service through getDataService.
   */
  ILayer layer;
  /**
   * Mongo source whose URI opens both the area and the feature storages, and whose id is written
   * into the storage info.
   */
  MongodbDataSource mongodbDataSource;
  /**
   * Writer for the area storage; created at the start of init and handed to the producer and to
   * every consumer stage.
   */
  MongoTileSaver saver;


  /**
   * beginLevel is the lowest level merged down to; the top level is not passed here but read later
   * from the data service's feature tile info.
   */
  public AreaUnionCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource, Integer beginLevel) {
    super(name);
    this.layer = layer;
    this.grid = grid;
    this.beginLevel = beginLevel;
    this.mongodbDataSource = dataSource;
  }

  @Override
  public void init() {
    // A second call returns at once, without rebuilding stages or saving metadata again.
    if (isInit) {
      return;
    }
    // The flag is set before any work, so if a later step throws, the task is still marked
    // initialized and another init call does nothing.
    this.isInit = true;
    //初始化Saver
    this.saver = this.createTileSaver();
    // An executor already set on the task is kept; otherwise one worker per available processor is
    // used, e.g. 8 on an 8-core host.
    if (this.executor == null) {
      int taskNum = Runtime.getRuntime().availableProcessors(); //根据cpu数量取线程数量
      this.executor = new DoubleQueueExecutor(taskNum);
    }
    ProcessList.clearCache();
    IDataService dataService = this.getDataService();
    // The data service's bbox replaces the task's only when it is not blank; null, empty or
    // whitespace keeps the current value.
    this.bbox = StringUtils.isNotBlank(((DataServiceBean) dataService.getBean()).getBbox()) ? ((DataServiceBean) dataService.getBean()).getBbox() : this.bbox;
    // Runs after the saver, executor and bbox are set, since the producer and consumers are built
    // from them.
    this.buildStages();
    Client client = dataService.getClient();
    //保存areaTileInfo
    IAreaTileInfo areaTileInfo = this.createAreaTileInfo(dataService);
    // The new info starts with completed=false; only success sets it true, so an interrupted run
    // stays recorded as incomplete.
    dataService.addAreaTileInfo(areaTileInfo);
    try {
      // A failed metadata update is printed and fails init.
      client.getDataServiceManager().update(dataService);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }


  /**
   * Fails with a Message when the service has no feature tile info, since its level is the top
   * level here. For beginLevel 3 and feature level 6 the stages are: layout at 6, statistics at 6,
   * then merges producing 5 from 6, 4 from 5 and 3 from 4. When beginLevel is at or above the
   * feature level, the loop adds no merge stage.
   */
  private void buildStages() {
    IDataService dataService = this.getDataService();
    IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
    if (featureTileInfo == null) {
      throw new Message(dataService.getName() + " 数据服务缺少featureTile信息");
    }
    //要素瓦片开始
    ITaskStage stage = null;
    int beginLevel = this.beginLevel;
    int endLevel = featureTileInfo.getLevel();
    String produceStageName = "生产" + this.grid.getBeginLevel() + "至" + endLevel + "级别瓦片框架";
    //生成切割框架阶段
    TileLayoutCell cell = new TileLayoutCell(this.layer);
    ITileProducer producer = this.createProducer(beginLevel, endLevel, cell);
    cell.setMainLevel(endLevel);
    stage = new TileProduceStage(produceStageName, producer, beginLevel, endLevel);
    stage.setLogger(this.cutLogger);
    this.stages.add(stage);

    //统计要素瓦片
    //是否需要areafield字段参与计算面积
    boolean hasAreaField = featureTileInfo.getAreaField() != null;
    ITileConsumer tileConsumer = this.createCalculateConsumer(endLevel, hasAreaField);
    String consumeStageName = "生产" + endLevel + "级别统计瓦片";
    stage = new TileConsumeStage(consumeStageName, tileConsumer);
    stage.setLogger(this.cutLogger);
    this.stages.add(stage);
    //所有要素合并为面要素,存储至单独存储区 从endLevel - 1到beginlevel循环合并
    for (int i = endLevel - 1; i >= beginLevel; i--) {
      tileConsumer = createMergeConsumer(i,i + 1);
      consumeStageName = "生产" + i + "级别统计瓦片";
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(this.cutLogger);
      this.stages.add(stage);
    }
  }


  /**
   * end is passed as both level bounds, so the frame is laid out only at the feature level,
   * limited to bbox and keyed by the layer id; the producer is initialized here, before its stage
   * uses it.
   */
  private ITileProducer createProducer(int start, int end, ITileLayoutCell cell) {
    ITileProducer tileProducer = new TileLayoutProducer(cell, saver, executor, end, end, grid, bbox, layer.getId(), new GridExtentDocumentEncoder(end));
    tileProducer.setLogPool(this.logPool);
    tileProducer.setLogger(this.cutLogger);
    tileProducer.init();
    return tileProducer;
  }

  /**
   * 统计要素
   *
   * @param level       生产瓦片级别
   * @param hasAreaField 是否有areafield字段参与统计
   */
  private ITileConsumer createCalculateConsumer(int level, boolean hasAreaField) {
    // The cell reads source features from the feature storage opened by getFeatureSaver, while
    // results go to the area storage through saver.
    AreaUnionCutterCell cutterCell = new AreaUnionCutterCell(this.layer, this.getFeatureSaver().getMongoDao(),level, hasAreaField);
    ITileHandlerStream handlerStream = new TileDataCutHandler(this.executor, 1, cutterCell, saver, new AreaStatisTileDocumentEncoder());
    handlerStream.setResume(this.resume);
    //流
    ITileScroll scroll = new TileLayoutScroll(level, this.grid, saver, null, true);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  /**
   * 合并要素
   *
   * @param level       生产瓦片级别
   * @param parentLevel 合并父层级
   */
  private ITileConsumer createMergeConsumer(int level, int parentLevel) {
    // Unlike the statistics stage, this cell reads the area storage at parentLevel and never uses
    // the area field.
    AreaUnionCutterCell cutterCell = new AreaUnionCutterCell(this.layer,this.saver.getMongoDao(),parentLevel,false);
    ITileHandlerStream handlerStream = new TileDataCutHandler(this.executor, 1, cutterCell, saver, new AreaStatisTileDocumentEncoder());
    handlerStream.setResume(this.resume);
    //流
    ITileScroll scroll = new TileLayoutScroll(level, this.grid, saver, null, true);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  /**
   * Without resume, any earlier area tile info is dropped before the storage is opened; with
   * resume it is kept and the handlers get the resume flag. An fkey index is created on the area
   * storage.
   */
  private MongoTileSaver createTileSaver() {
    IDataService dataService = this.getDataService();
    if (!this.resume) {
      IAreaTileInfo storageInfo = dataService.getAreaTileInfo();
      if (storageInfo != null) {
        storageInfo.drop();
      }
    }
    String storageName = dataService.getAreaStorageName();
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    MongodbDao mongoDao = tileSaver.getMongoDao();
    mongoDao.createIndex(new String[]{MongoTileSaver.fkey});
    return tileSaver;
  }


  /**
   * Opens and initializes a new saver on the feature storage at each call; the caller uses only
   * its DAO.
   */
  private MongoTileSaver getFeatureSaver() {
    IDataService dataService = this.getDataService();
    String storageName = dataService.getFeatureStorageName();
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    return tileSaver;
  }

  /**
   * The level range runs from beginLevel to the feature tile level, and the group fields are
   * copied from the feature tile info.
   */
  private IAreaTileInfo createAreaTileInfo(IDataService dataService) {
    IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(this.beginLevel);
    storageInfoBean.setEndLevel(featureTileInfo.getLevel());
    storageInfoBean.setStorageName(dataService.getAreaStorageName());
    storageInfoBean.setCompleted(false);
    AreaTileInfoBean areaTileInfoBean = new AreaTileInfoBean();
    areaTileInfoBean.setStorageInfo(storageInfoBean);
    areaTileInfoBean.setGroupFields(featureTileInfo.getGroupFields());
    return new AreaTileInfoShell(dataService.getClient(), areaTileInfoBean);
  }

  /**
   * Marks the stored area info completed and saves it before the base success runs; an update
   * failure is printed and rethrown, which skips super.success. With no area info, only the base
   * success runs.
   */
  @Override
  public void success() throws Exception {
    IDataService dataService = this.getDataService();
    Client client = dataService.getClient();
    IAreaTileInfo areaTileInfo = dataService.getAreaTileInfo();
    if (areaTileInfo != null) {
      IStorageInfo storageInfo = areaTileInfo.getStorageInfo();
      storageInfo.setCompleted(true);
      try {
        client.getDataServiceManager().update(dataService);
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
    super.success();
  }

  /**
   * Takes the data service of whichever level the level map's iterator yields first; an empty map
   * makes next() throw NoSuchElementException.
   */
  private IDataService getDataService() {
    return this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
  }
}
