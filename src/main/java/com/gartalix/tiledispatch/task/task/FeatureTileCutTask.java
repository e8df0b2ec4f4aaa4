/*
 * Cuts a layer's source table into feature tiles at one level and records them as the data
 * service's feature tile info, which AreaUnionCutTask later reads for its top level, group fields
 * and area field. init opens a saver on the feature storage, picks an executor, queues a single
 * consume stage and saves the storage metadata as not completed; success marks it completed. That
 * stage reads the table in five id ranges, each through its own sub-consumer and handler, and all
 * of them write through one shared buffer to the saver.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.exception.Message;
import com.gartalix.gis.vector_cut.screenloction.cell.FeatureTileCutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.MongodbDao;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.resources.datasource.db.DbDataSource;
import com.gartalix.resources.datatable.ITable;
import com.gartalix.resources.sql.jdbc.IJDBCGenericDao;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.data_service.tileInfo.FeatureTileInfoBean;
import com.gartalix.service.config.data_service.tileInfo.FeatureTileInfoShell;
import com.gartalix.service.config.data_service.tileInfo.IFeatureTileInfo;
import com.gartalix.service.config.vector_service.dataset.IDataSet;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.abstractclass.AbstractDataConsumer;
import com.gartalix.tiledispatch.consumer.abstractclass.SubDataConsumer;
import com.gartalix.tiledispatch.consumer.buffer.FeatureWriterBuffer;
import com.gartalix.tiledispatch.consumer.buffer.IDataBuffer;
import com.gartalix.tiledispatch.consumer.handler.FeatureTileCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.FeatureTileDocumentEncoder;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FeatureTileCutTask extends AbstractTileDispatchTask {
  ILayer layer;
  MongodbDataSource mongodbDataSource;
  MongoTileSaver saver;
  /**
   * Attribute columns read for each feature and stored as group fields; they must be non-null,
   * since createConsumer reads their length.
   */
  protected String[] groupFields;
  /**
   * Optional column; when null it is not queried and the stored info's area field is null.
   */
  String areaField;


  /**
   * level is the only level cut; it is kept in beginLevel and used as both start and end.
   */
  public FeatureTileCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource, Integer level, String[] groupFields, String areaField) {
    super(name);
    this.layer = layer;
    this.grid = grid;
    this.beginLevel = level;
    this.mongodbDataSource = dataSource;
    this.groupFields = groupFields;
    this.areaField = areaField;
  }

  @Override
  public void init() {
    // A second call returns at once, without rebuilding stages or saving metadata again.
    if (isInit) {
      return;
    }
    this.isInit = true;
    //初始化Saver
    this.saver = this.createTileSaver();
    // An executor already set on the task is kept; otherwise one worker per available processor is
    // used.
    if (this.executor == null) {
      int taskNum = Runtime.getRuntime().availableProcessors(); //根据cpu数量取线程数量
      this.executor = new DoubleQueueExecutor(taskNum);
    }
    ProcessList.clearCache();
    // Stages are built after the saver exists, since every handler in the consumer takes it.
    this.buildStages(LAYER_TYPE.layer);
    IDataService dataService = this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    Client client = dataService.getClient();
    //保存featureTileInfo
    IFeatureTileInfo storageInfo = this.createFeatureTileInfo(dataService);
    // Metadata starts with completed=false; an update failure is wrapped in a RuntimeException and
    // fails init.
    dataService.addFeatureTileInfo(storageInfo);
    try {
      client.getDataServiceManager().update(dataService);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds exactly one consume stage; because end equals beginLevel, a level of 12 gives the name
   * 生产12至12级别要素瓦片.
   */
  private void buildStages(LAYER_TYPE layerType) {
    //要素瓦片开始
    ITaskStage stage = null;
    int end = this.beginLevel;

    //将要素按id范围平均分成五份，每份使用一个SubDataConsumer进行遍历
    ITileConsumer tileConsumer = this.createConsumer(this.beginLevel);
    String consumeStageName = "生产" + this.beginLevel + "至" + end + "级别要素瓦片";
    stage = new TileConsumeStage(consumeStageName, tileConsumer);
    stage.setLogger(this.cutLogger);
    this.stages.add(stage);
  }


  /**
   * Builds the query columns, reads the source table's id bounds and splits them into five
   * sub-consumers that share the cutter cell, saver and buffer. A failure getting the table is
   * rethrown as a Message carrying only the original text.
   */
  private ITileConsumer createConsumer(int start) {

    FeatureTileCutCell cutterCell = new FeatureTileCutCell(this.layer, this.grid, this.groupFields, this.areaField, start);
    ILayerLevel layerLevel = this.layer.getLevelMap().get(start);
    IDataSet dbDataSet = layerLevel.getDataSet();
    ITable table = null;
    try {
      table = dbDataSet.getDataService().getTable();
    } catch (Exception exception) {
      throw new Message(exception.getMessage());
    }

    // Columns are the group fields, then the area field if set, then the id field and the spatial
    // field last. With group fields {a, b} and area field s the array has size 5, [a, b, s, id,
    // geom]; without s it has size 4, [a, b, id, geom].
    int fieldsNum = this.groupFields.length + 2;
    if (this.areaField != null) {
      fieldsNum += 1;
    }
    String[] fields = new String[fieldsNum];

    System.arraycopy(this.groupFields, 0, fields, 0, this.groupFields.length);
    if (this.areaField != null) {
      fields[this.groupFields.length] = this.areaField;
    }
    fields[fields.length - 2] = dbDataSet.getIdField();
    fields[fields.length - 1] = dbDataSet.getSpatialField();

    IJDBCGenericDao ijdbcGenericDao = ((DbDataSource) table.getDataSource()).genericDao();
    String tablename = table.getTablename();
    String idField = table.getIdField();
    // The table name and id field are concatenated into the SQL text. The ids must be numeric and
    // render as integers, because Long.valueOf parses them. An empty table yields null min and max
    // ids; 0 is taken for them, so the ranges below read no row.
    String sql = "select min(" + idField + ") as minid, max(" + idField + ") as maxid from " + tablename;
    List<Map<String, Object>> maps = ijdbcGenericDao.queryBySql(sql, null);
    Map<String, Object> minmaxMap = maps.get(0);
    Long minId = Long.valueOf(Objects.toString(minmaxMap.get("minid"), "0"));
    Long maxId = Long.valueOf(Objects.toString(minmaxMap.get("maxid"), "0"));
    int split = 5;
    // Integer division: min 1 and max 100 give interval 19 and the ranges [1,20), [20,39),
    // [39,58), [58,77), [77,101). The last range ends at maxId + 1, so the max id and any
    // remainder fall into it; when max - min is under 5 the interval is 0, the first four ranges
    // are empty and the last holds every row.
    long interval = (maxId - minId) / split;
    // One buffer is shared by all five handlers and the parent consumer, and it writes feature
    // documents to the saver.
    IDataBuffer<Object[]> dataBuffer = new FeatureWriterBuffer(saver, new FeatureTileDocumentEncoder(),this.grid);

    List<SubDataConsumer> subDataConsumers = new ArrayList<>(split);
    long current = minId;
    for (int i = 0; i < split; i++) {
      long endId = (i == (split - 1)) ? maxId + 1 : current + interval;
      // Ranges are half-open, so consecutive ranges never read the same id.
      String extraFilter = idField + " >= " + current + " and " + idField + " < " + endId;
      QueryFilter filter = new QueryFilter();
      filter.setOutputFieldNames(fields);
      filter.addSQL(extraFilter);
      // Each range gets a fresh executor from the task manager, not the task's own executor.
      FeatureTileCutHandler handlerStream = new FeatureTileCutHandler(TileDispatchTaskManager.getInstance().getNewExecutor(),
        1, this.grid, cutterCell, this.saver, dataBuffer);
      handlerStream.setResume(this.resume);
      SubDataConsumer subDataConsumer = new SubDataConsumer(table, handlerStream, filter, null);
      subDataConsumer.init();
      subDataConsumers.add(subDataConsumer);
      current = endId;
    }
    // The parent consumer takes every sub-consumer and the shared buffer, and is initialized only
    // after all of them.
    ITileConsumer tileConsumer = new AbstractDataConsumer(subDataConsumers, dataBuffer);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(this.cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }


  /**
   * Without resume, earlier feature tile info is dropped first. The lName and lName/rName/cName
   * indexes are dropped, and an fkey index is created before writing.
   */
  private MongoTileSaver createTileSaver() {
    IDataService dataService = this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    if (!this.resume) {
      IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
      if (featureTileInfo != null) {
        featureTileInfo.drop();
      }
    }
    String storageName = dataService.getFeatureStorageName();
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), storageName);
    tileSaver.init();
    MongodbDao mongoDao = tileSaver.getMongoDao();
    //删索引
    mongoDao.dropIndex(new String[]{MongoTileSaver.lName});
    mongoDao.dropIndex(new String[]{MongoTileSaver.lName, MongoTileSaver.rName, MongoTileSaver.cName});
    mongoDao.createIndex(new String[]{MongoTileSaver.fkey});
    return tileSaver;
  }


  /**
   * Start level, end level and level all equal beginLevel; group and area fields are stored so the
   * area task can reuse them.
   */
  private IFeatureTileInfo createFeatureTileInfo(IDataService dataService) {
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(this.beginLevel);
    storageInfoBean.setEndLevel(this.beginLevel);
    storageInfoBean.setStorageName(dataService.getFeatureStorageName());
    storageInfoBean.setCompleted(false);
    FeatureTileInfoBean featureTileInfoBean = new FeatureTileInfoBean();
    featureTileInfoBean.setStorageInfo(storageInfoBean);
    featureTileInfoBean.setLevel(this.beginLevel);
    featureTileInfoBean.setGroupFields(this.groupFields);
    featureTileInfoBean.setAreaField(this.areaField);
    return new FeatureTileInfoShell(dataService.getClient(), featureTileInfoBean);
  }

  /**
   * Marks the stored feature info completed and saves it before the base success; an update
   * failure is wrapped in a RuntimeException without printing, which skips super.success.
   */
  @Override
  public void success() throws Exception {
    IDataService dataService = this.layer.getLevelMap().values().iterator().next().getDataSet().getDataService();
    Client client = dataService.getClient();
    IFeatureTileInfo featureTileInfo = dataService.getFeatureTileInfo();
    if (featureTileInfo != null) {
      IStorageInfo storageInfo = featureTileInfo.getStorageInfo();
      storageInfo.setCompleted(true);
      try {
        client.getDataServiceManager().update(dataService);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    super.success();
  }
}
