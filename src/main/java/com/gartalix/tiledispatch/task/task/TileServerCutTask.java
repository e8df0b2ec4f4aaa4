/*
 * Pre-cuts vector tiles for one vector service into a MongoDB tile store. init() opens one
 * MongoTileSaver shared by every stage, creates a producer executor and a separate cut pool, and
 * splits the level range into ranges. Each range gets a produce stage that writes tile layouts,
 * followed by a consume stage that scrolls that level and cuts tile data into the same saver.
 * init() then adds an incomplete storage record to the service and persists it. success() marks
 * the service's storage record completed and drops the service cache, and release() shuts the cut
 * pool.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ServerTileCutterCell;
import com.gartalix.tiledispatch.producer.cell.TileServerLayoutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.ProjConfigBean;
import com.gartalix.service.config.vector_service.ProjectedMapInfo;
import com.gartalix.service.config.vector_service.VectorServiceBean;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;
import com.gartalix.spatial.grid.Constants;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileLayoutDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.stage.TileProduceStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端初始化地图矢量瓦片预热任务
 * <p>以指定前瞻区域方式预热瓦片缓存
 *
 * @see TileServerCutTask#TileServerCutTask(String, IVectorService, IGridSystem, MongodbDataSource, Integer, Integer, String)
 */
public class TileServerCutTask extends AbstractTileDispatchTask {
  private static Logger logger = LoggerFactory.getLogger(TileServerCutTask.class);
  IVectorService vectorService;
  MongodbDataSource mongodbDataSource;
  /**
   * Created in init() and shared by every producer and consumer, so layout and data documents go
   * to the same store, which is named by the service id.
   */
  MongoTileSaver saver;
  //指示瓦片是如何被切割的|图层还是标签
  LAYER_TYPE layerType = LAYER_TYPE.layer;
  /**
   * 每次切割cut的层级数目
   */
  public static final int CUT_INTERVAL = 2;
  Integer taskNum;
  /**
   * 瓦片切割专用线程池
   */
  ExecutorService cutExecutor;

  /**
   * 创建瓦片预热
   *  @param name           预热任务名
   * @param vectorService  服务
   * @param grid           瓦片系统
   * @param dataSource     目标瓦片库
   * @param beginLevel     预热的起始层级
   * @param endLevel       预热的终止层级
   * @param bbox           全局前瞻区域
   */
  public TileServerCutTask(String name, IVectorService vectorService, IGridSystem grid,
                           MongodbDataSource dataSource, Integer beginLevel, Integer endLevel, String bbox) {
    // The explicit bbox overrides the service default set by the other constructor, even when it
    // is null; init() may still fill a blank bbox for meter-unit grids.
    this(name, vectorService, grid, dataSource, beginLevel, endLevel);
    this.bbox = bbox;
  }

  /**
   * 创建瓦片预热
   *  @param name           预热任务名
   * @param vectorService  服务
   * @param grid           瓦片系统
   * @param dataSource     目标瓦片库
   * @param beginLevel     预热的起始层级
   * @param endLevel       预热的终止层级
   */
  public TileServerCutTask(String name, IVectorService vectorService, IGridSystem grid,
                           MongodbDataSource dataSource, Integer beginLevel, Integer endLevel) {
    super(name);
    this.vectorService = vectorService;
    this.grid = grid;
    this.beginLevel = beginLevel;
    this.endLevel = endLevel;
    this.mongodbDataSource = dataSource;
    bbox = vectorService.getBbox();
  }

  /**
   * 拆分子任务，创建任务管理器
   */
  public void init() {
    // A repeated call returns here, so the saver, pools and stages are built only once per task.
    if (isInit) {
      //已经初始化过，使能不在初始化来调用了
      return;
    }
    isInit = true;
    // Runs first so that, on a non-resume run, the old tile storage is dropped before any stage
    // exists.
    saver = createTileSaver();
    //创建任务专用生产线程池
    int taskNum = Runtime.getRuntime().availableProcessors();
    // An executor set before init() is kept; only a missing one is created, sized to the CPU
    // count.
    if (executor == null) {
      executor = new DoubleQueueExecutor(taskNum);
    }
    ProcessList.clearCache();
    //创建任务专用消费线程池
    int nThreads = TileDispatchTaskManager.getPoolThreadCount();
    // The cut pool is sized by the task manager rather than by the CPU count, and it is handed to
    // the layout cell and cutter cell of every range.
    cutExecutor = new DoubleQueueExecutor(nThreads);
    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info("初始化地图矢量瓦片预热任务: {}, 层级范围: {}~{}, 瓦片预热线程池大小: {}", name, beginLevel, endLevel, nThreads);
    }
    // Only for meter-unit grids with a blank bbox, the bean's bbox is used instead; this must come
    // before buildStages(), because createProducer() reads bbox while each stage is built.
    if (vectorService.getGridTree().getUnit().equals(Constants.GRID_UNIT.meter) && StringUtils.isBlank(bbox) &&
        StringUtils.isNotBlank(((VectorServiceBean)vectorService.getBean()).getBbox())){
      bbox = ((VectorServiceBean)vectorService.getBean()).getBbox();
    }
    // Stages are built before the storage record is created, so if building a producer or consumer
    // throws, no new storage record is added or persisted.
    buildStages();
    //创建瓦片库元数据
    IStorageInfo storageInfo = createStorageInfo();
    //更新矢量服务状态
    vectorService.addStorageInfo(storageInfo);
    // A failed update is printed and fails init.
    try {
      // Persists the service with the storage record just added; completed stays false until
      // success() runs.
      vectorService.getClient().getVectorServiceManager().update(vectorService);
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  private MongoTileSaver createTileSaver() {
    // A non-resume run drops the existing storage, so tiling starts from empty; a resume run keeps
    // the tiles already written.
    if (!resume) {
      IStorageInfo storageInfo = vectorService.getStorageInfo();
      if (storageInfo != null) {
        storageInfo.drop();
      }
    }
    // The collection name is the service id, which matches the storage name recorded by
    // createStorageInfo().
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(), vectorService.getId());
    tileSaver.setEnableSharding(true);
    tileSaver.init();
    return tileSaver;
  }

  @Override
  public void success() throws Exception {
    IStorageInfo storageInfo = vectorService.getStorageInfo();
    //设置瓦片库整体完成
    storageInfo.setCompleted(true);
    // A failed update is logged and rethrown, so the cache drop and super.success() do not run.
    try {
      vectorService.getClient().getVectorServiceManager().update(vectorService);
    } catch (Exception e) {
      logger.error("更新服务元数据completed状态失败: " + e.getMessage(), e);
      throw e;
    }
    //清除缓存
    ICacheable cacheable = vectorService.getCacheInfo();
    // The cache is kept on resume runs and is dropped only after the completed flag has been
    // persisted.
    if (cacheable != null && !resume) {
      cacheable.drop(vectorService.getId(), null);
    }
    super.success();
  }

  /**
   * Builds the record for the store this task fills: the target data source, the planned level
   * range and completed=false.
   */
  private IStorageInfo createStorageInfo() {
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(beginLevel);
    storageInfoBean.setEndLevel(endLevel);
    storageInfoBean.setStorageName(vectorService.getId());
    storageInfoBean.setCompleted(false);
    return new StorageInfoShell(vectorService.getClient(), storageInfoBean);
  }

  // ### 层级子任务规划 ###
  private void buildStages() {
    stages = new ArrayList<>();
    // Ranges start one level wide when beginLevel is 10 or below, and three levels wide
    // (start..start+2) above it.
    int interval = beginLevel <= 10 ? 0 : CUT_INTERVAL;

    //层级分拆，每个层级区间一个子生产消费任务
    int end=beginLevel;
    for (int start = beginLevel; start <= endLevel; start=end+1) {
      //确定本层起始和结束层级，<并考虑10级以上分层容差
      end = start + interval < endLevel ? start + interval : endLevel;
      // If at most CUT_INTERVAL levels would remain after this range, they are merged into it.
      // Example with levels 8..11: range 8, then at start 9 the end 9 leaves 2 levels, so the
      // range becomes 9~11.
      if(endLevel - end <= CUT_INTERVAL) {end = endLevel;}//避免10级以上出现尾巴层
      // Once a range reaches level 10, every later range covers up to three levels.
      if (end >= 10) {
        interval = CUT_INTERVAL;
      }
      if (Log4jUtil.isDiagnoseEnable()) {
        if (end > start) {
          logger.info("瓦片预热子任务层级区间：{}~{}", start, end);
        } else {
          logger.info("瓦片预热子任务层级区间：{}", start);
        }
      }
      //生产者
      String produceStageName = "预制" + start + "级地图服务瓦片框架";
      TileServerLayoutCell cell = new TileServerLayoutCell(vectorService, cutExecutor);
      // The cell covers the range as a main level plus a depth of end-start levels; the consumer's
      // cutter cell gets the same values.
      cell.setMainLevel(start);
      cell.setDown(end-start);
      ITileProducer producer = createProducer(start, end, cell);
      ITaskStage stage = new TileProduceStage(produceStageName, producer, start, end);
      stage.setLogger(cutLogger);
      stages.add(stage);
      logger.info("已添加阶段>>> " + produceStageName);
      //消费者
      String consumeStageName = "生产" + start + "至" + end + "级地图服务瓦片";
      // When the layout cell reports isSameFilter() false, the consumer's scroll is given start as
      // filterLevel; otherwise it gets null.
      Integer filterLevel=null;
      if (!cell.isSameFilter()){
        filterLevel=start;
      }
      // Stages are appended as produce then consume for each range, so the list is in ascending
      // level order and each consume stage comes right after the produce stage for the same range.
      ITileConsumer tileConsumer = createConsumer(start, end,filterLevel);
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(cutLogger);
      stages.add(stage);
      logger.info("已添加阶段>>> " + consumeStageName);
    }

    logger.info("已完成瓦片预热任务规划");
    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info("瓦片预热子区段个数：{}，子任务列表如下：\n {} ", stages.size(),
          StringUtils.join(stages.stream().map(sta -> sta.getName()).iterator(), "\n "));
    }
  }

  //创建生产者
  private ITileProducer createProducer(int beginLevel, int endLevel,
                                       TileServerLayoutCell cell) {
    // Projected services (projConfig set with isProject) use the projected grid and extent in
    // place of the service grid and the task's bbox.
    IGridSystem grid = vectorService.getGridTree();
    String mapExtent = bbox;
    ProjConfigBean projConf = vectorService.getProjConfig();
    if (null != projConf && projConf.isProject) {
      ProjectedMapInfo projectMeta = vectorService.getProjectedMeta();
      grid = projectMeta.getGridTree();
      mapExtent = projectMeta.getBbox();
    }
    ITileProducer tileProducer = new TileLayoutProducer(cell,
            saver, executor, beginLevel, endLevel, grid, mapExtent, vectorService.getId(), new TileLayoutDocumentEncoder());
    tileProducer.setLogPool(logPool);
    tileProducer.setLogger(cutLogger);
    tileProducer.init();
    return tileProducer;
  }

  //创建消费者
  private ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
    // The grid choice matches createProducer(), so the producer and consumer of a range use the
    // same grid.
    IGridSystem grid = vectorService.getGridTree();
    ProjConfigBean projConf = vectorService.getProjConfig();
    if (null != projConf && projConf.isProject) {
      ProjectedMapInfo projectMeta = vectorService.getProjectedMeta();
      grid = projectMeta.getGridTree();
    }
    ITileCutterCell cutterCell = new ServerTileCutterCell(vectorService, cutExecutor);
    cutterCell.setMainLevel(start);
    cutterCell.setDown(end-start);
    // Cut tiles go into the same saver as the layouts, encoded as data documents rather than
    // layout documents.
    ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1, cutterCell, saver, new TileDataDocumentEncoder());
    handlerStream.setLogger(cutLogger);
    handlerStream.setResume(resume);
    // The scroll starts at the range's first level and reads from the shared saver, with the
    // optional filterLevel chosen in buildStages().
    ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }


  @Override
  public void release() {
    // Only the cut pool created in init() is shut down here; the ProcessList cache is cleared as
    // in init(), and super.release() runs last.
    if (null != cutExecutor && !cutExecutor.isShutdown()) {
      cutExecutor.shutdown();
    }
    ProcessList.clearCache();
    logger.info("任务缓存已清理");
    super.release();
  }


}
