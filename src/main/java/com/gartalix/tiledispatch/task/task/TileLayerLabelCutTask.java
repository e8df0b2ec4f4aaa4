/*
 * Cuts a layer's tiles and labels in one run, writing into two Mongo storages. Its init follows
 * the parent's, but opens both a main and a label saver, uses a DoubleQueueExecutor when no
 * executor is set, and always registers storage info that names the label storage. The parent's
 * buildStages calls the overrides here, so each consume stage uses a label cutter cell and a
 * handler writing through both savers, while the scroll still reads from the main saver. success
 * is inherited, so completion marking and cache dropping behave as in the parent.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.LayerLabelTileCutterCell;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;
import com.gartalix.spatial.grid.Constants;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutLabelHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileLayerLabelCutTask extends TileLayerCutTask {

  /**
   * Hides the parent's logger field; this class's debug and error messages go through it.
   */
  Logger logger = LoggerFactory.getLogger(TileLayerLabelCutTask.class);
  /**
   * Label tile saver, set by createTileSaver and passed only to the label handler.
   */
  MongoTileSaver labelSaver;

  public TileLayerLabelCutTask(String name, ILayer layer, IGridSystem grid,
      MongodbDataSource dataSource,
      Integer beginLevel,
      Integer endLevel, LAYER_TYPE layerType) {
    super(name, layer, grid, dataSource, beginLevel, endLevel, layerType);
  }

  public TileLayerLabelCutTask(String name, ILayer layer, IGridSystem grid,
      MongodbDataSource dataSource,
      Integer beginLevel,
      Integer endLevel, LAYER_TYPE layerType, String bbox) {
    super(name, layer, grid, dataSource, beginLevel, endLevel, layerType, bbox);
  }

  @Override
  public void init() {
    // Repeated calls return at once, so savers, stages and storage info are built once.
    if (isInit) {
      return;
    }
    isInit = true;

    // Sets saver and labelSaver on the instance instead of returning one; the parent's private
    // createTileSaver is not called, so any drop of existing storage happens here.
    createTileSaver();
    if (executor == null) {
      int taskNum = Runtime.getRuntime().availableProcessors();
      // An executor set beforehand is kept; otherwise a DoubleQueueExecutor sized to the processor
      // count is created.
      this.executor = new DoubleQueueExecutor(taskNum);
    }

    ProcessList.clearCache();

    //获取数据底图服务
    IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet()
        .getDataService();
    // Same bbox rule as the parent: copied only for meter grids when none was given and the
    // service has one, before buildStages reads it.
    if (((DataServiceBean) dataService.getBean()).getGridUnit().equals(Constants.GRID_UNIT.meter)
        && StringUtils.isBlank(bbox)
        && StringUtils.isNotBlank(((DataServiceBean) dataService.getBean()).getBbox())
    ) {
      bbox = ((DataServiceBean) dataService.getBean()).getBbox();
    }
    buildStages();
    //添加标注瓦片存储信息
    Client client = dataService.getClient();
    // Unlike the parent, storage info is registered for every layer type; a failed update fails
    // init.
    IStorageInfo storageInfo = createStorageInfo(dataService);
    // The storage info added here comes from this class's private createStorageInfo, so it always
    // names the label storage and starts incomplete until success.
    dataService.addStorageInfo(storageInfo);
    try {
      client.getDataServiceManager().update(dataService);
      logger.debug("更新瓦片存储信息: {}", storageInfo.getStorageName());
    } catch (Exception e) {
      logger.error("更新瓦片存储信息失败", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * 建立消费者
   */
  @Override
  public ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
    // The cutter cell spans end - start levels below start. The handler receives the main and
    // label savers, each with its own document encoder, while the scroll pages only from the main
    // saver from level start with filterLevel.
    ITileCutterCell cutterCell = new LayerLabelTileCutterCell(layer, layerType);
    cutterCell.setDown(end - start);
    ITileHandlerStream handlerStream = new TileListCutLabelHandler(executor, 1,
        cutterCell,
        saver,
        labelSaver,
        new TileDataDocumentEncoder(),
        new TileDataDocumentEncoder());
    handlerStream.setResume(resume);
    ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }

  /**
   * 建立生产者
   */
  @Override
  public ITileProducer createProducer(int start, int end,
      ITileLayoutCell cell) {
    // Built like the parent's producer, writing through the main saver with the shared executor;
    // labelSaver is not involved.
    ITileProducer tileProducer = new TileLayoutProducer(cell,
        saver, executor, start, end, grid,
        bbox,
        layer.getId(), new GridExtentDocumentEncoder(start));
    tileProducer.setLogPool(logPool);
    tileProducer.setLogger(cutLogger);
    tileProducer.init();
    return tileProducer;
  }

  /**
   * 创建瓦片存储器
   */
  private void createTileSaver() {
    IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet()
        .getDataService();
    // Unless resuming, the storage already registered on the data service is dropped before either
    // saver opens.
    if (!resume) {
      IStorageInfo storageInfo = dataService.getStorageInfo();
      if (storageInfo != null) {
        storageInfo.drop();
      }
    }
    String storageName = dataService.getStorageName();
    String labelStorageName = dataService.getLabelStorageName();
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(),
        storageName);
    MongoTileSaver labelTileSaver = new MongoTileSaver(mongodbDataSource.getUri(),
        labelStorageName);
    // Both savers enable sharding and are initialised without the cut logger, whereas the parent's
    // saver receives it.
    tileSaver.setEnableSharding(true);
    tileSaver.init();
    labelTileSaver.setEnableSharding(true);
    labelTileSaver.init();
    this.saver = tileSaver;
    this.labelSaver = labelTileSaver;
  }

  /**
   * 创建瓦片存储器信息
   */
  private IStorageInfo createStorageInfo(IDataService dataService) {
    // Unlike the parent's version, the label storage name is set whatever the layer's label type.
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(beginLevel);
    storageInfoBean.setEndLevel(endLevel);
    //获得切片瓦片存储桶
    storageInfoBean.setStorageName(dataService.getStorageName());
    //添加label存储桶
    storageInfoBean.setLabelStorageName(dataService.getLabelStorageName());
    storageInfoBean.setCompleted(false);
    return new StorageInfoShell(dataService.getClient(), storageInfoBean);
  }
}
