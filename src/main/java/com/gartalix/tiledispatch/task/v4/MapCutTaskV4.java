/*
 * Plans and runs a map tile pre-cut over a level range, storing tiles in a Mongo collection named
 * after the map id. setPrehotOptions must supply the Mongo data source and the levels before init.
 * init then creates the cut pool and registers a fresh storage record, dropping the old one unless
 * resuming. It also builds a TileOptimizer over the saver's DAO and a MapPrecutSchema, and turns
 * the levels into stages. With batch levels enabled, one stage can cover several levels, chosen by
 * whether the layer filters match; otherwise resumed tasks skip levels whose next level already
 * has tiles. success marks the storage completed, and release clears the pool, optimizer, schema
 * and process cache.
 */
package com.gartalix.tiledispatch.task.v4;

import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.cellv4.MapTileBuilderUnit;
import com.gartalix.gis.vector_cut.screenloction.cellv4.TileOptimizer;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapCutTaskV4 extends AbstractTileDispatchTask {

  private static Logger logger = LoggerFactory.getLogger(MapCutTaskV4.class);

  private IVectorService mapService;

  /**
   * Passed to each MapTileBuilderUnit as its hasStyle setting.
   */
  private boolean withStyleFilter = false;

  /**
   * When true, stages may span several levels and resume-time level skipping is turned off.
   */
  private boolean enableBatchLevel = false;

  private String mapName = null;

  private IGridSystem grid = null;

  /**
   * Starts as the service bbox; the two-argument constructor replaces it.
   */
  private String bbox = null;

  private ExecutorService cutThreadPool = null;

  private MapPrecutSchema cutSchema = null;

  private MongoTileSaver tileSaver = null;

  private MongodbDataSource tileMongoDS = null;

  private TileOptimizer tileOptimizer = null;

  public String Force_Level_Stages = null;

  public MapCutTaskV4(IVectorService vectorService) {
    // The task name is the service id plus "-preheat", e.g. "roads-preheat".
    super(vectorService.getId() + "-preheat");
    this.mapService = vectorService;
    this.mapName = vectorService.getId();
    this.grid = vectorService.getGridTree();
    this.bbox = vectorService.getBbox();
  }

  public MapCutTaskV4(IVectorService vectorService, String bbox) {
    this(vectorService);
    this.bbox = bbox;
  }

  /**
   * Must be called before init: createTileDBSaver reads tileMongoDS and the levels set here.
   */
  public void setPrehotOptions(MongodbDataSource tileMongoDS, int startLevel, int endLevel, boolean withStyle) {
    this.beginLevel = startLevel;
    this.endLevel = endLevel;
    this.tileMongoDS = tileMongoDS;
    this.withStyleFilter = withStyle;
  }

  public void setEnableBatchLevel(boolean isOpen) {
    this.enableBatchLevel = isOpen;
  }

  @Override
  public void init() {
    if (this.isInit) {
      return;
    }
    this.isInit = true;
    // The worker count for the cut pool comes from TileDispatchTaskManager.
    int nThreads = TileDispatchTaskManager.getPoolThreadCount();
    cutThreadPool = new DoubleQueueExecutor(nThreads);
    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info("初始化地图预热任务: {}, 层级范围: {}~{}, 线程池大小: {}", this.mapName, this.beginLevel,
          this.endLevel, nThreads);
    }
    // The order is required: the optimizer reads through the saver's Mongo DAO, and the schema and
    // stage plan query the optimizer.
    this.createTileDBSaver();
    this.buildTileOptimizer();
    this.buildTaskSchema();
  }

  @Override
  public void success() throws Exception {
    // Marks the storage completed. A failure to persist this is logged and rethrown, so the task
    // does not succeed. The cache is dropped only for tasks that were not resumed.
    IStorageInfo storageInfo = this.mapService.getStorageInfo();
    storageInfo.setCompleted(true);
    try {
      mapService.getClient().getVectorServiceManager().update(mapService);
    } catch (Exception e) {
      logger.error("保存瓦片元数据信息到mongo业务库失败：" + e.getMessage(), e);
      throw e;
    }
    ICacheable cacheable = this.mapService.getCacheInfo();
    if (null != cacheable && !this.resume) {
      cacheable.drop(this.mapService.getId(), null);
    }
    super.success();
  }

  private void createTileDBSaver() {
    IStorageInfo storageInfo = this.mapService.getStorageInfo();
    // A fresh task drops the previous storage; a failed drop is only logged and the task carries
    // on.
    if (!this.resume) {
      try {
        if (null != storageInfo) {
          storageInfo.drop();
        }
      } catch (Exception ex) {
        logger.error("删除旧瓦片出错：" + ex.getMessage());
      }
    }
    MongodbDataSource tileMongo = this.tileMongoDS;
    String tileCollectionName = this.mapName;
    // The new storage record points at the collection named after the map id and stays marked not
    // completed until success runs.
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(tileMongo.getId());
    storageInfoBean.setStartLevel(this.beginLevel);
    storageInfoBean.setEndLevel(this.endLevel);
    storageInfoBean.setStorageName(tileCollectionName);
    storageInfoBean.setCompleted(false);
    Client client = mapService.getClient();
    storageInfo = new StorageInfoShell(client, storageInfoBean);
    this.mapService.addStorageInfo(storageInfo);
    // Persisting the new storage metadata must succeed; otherwise init stops with a
    // RuntimeException before the saver exists.
    try {
      client.getVectorServiceManager().update(mapService);
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("地图服务" + this.mapName + "更新保存瓦片存储元数据失败！" + e.getMessage(), e);
      throw new RuntimeException(e);
    }
    tileSaver = new MongoTileSaver(tileMongo.getUri(), tileCollectionName);
    // Sharding is switched on before init is called on the saver.
    tileSaver.setEnableSharding(true);
    tileSaver.init();
  }

  private void buildTileOptimizer() {
    tileOptimizer = new TileOptimizer(tileSaver.getMongoDao());
    tileOptimizer.setEnableBatchLevel(enableBatchLevel);
  }

  /**
   * 构建切图schema，提示切图过程的元信息
   */
  private void buildTaskSchema() {
    cutSchema = new MapPrecutSchema();
    cutSchema.prepare(mapService, this.bbox, beginLevel, endLevel);
    // refineGrids has an empty body.
    cutSchema.refineGrids(tileOptimizer, resume);

    // Fills the optimizer's per-layer filters; calcDrillDownLevels relies on them through
    // isSameFilterAtLevels.
    cutSchema.analyzeFilters(tileOptimizer);

    this.stages = new ArrayList<>();
    ITaskStage stage = null;
    // i jumps past the levels a batch stage already covers. Example with beginLevel 10, endLevel
    // 14, batch on, all filters equal and CUT_LEVEL_SPAN 0: level 10 gets step 1 ("10~11"), i
    // becomes 11 and then 12, level 12 gets step 2 ("12~14"), and the loop ends with two stages.
    for (int i = beginLevel; i <= endLevel; i++) {
      int level = i;
      // Skipping needs a resumed task, batch levels off, and tiles already present at level + 1.
      if (this.isResume() && this.isSkipLevel(level)) {
        logger.info("恢复的任务跳过已完成的瓦片层级：" + level);
        continue;
      }
      int drillDownStep = this.calcDrillDownLevels(level);
      String consumeStageName = "生产" + level + "级地图瓦片";
      if (drillDownStep > 0) {// 追加阶段说明
        consumeStageName = String.format("生产%d~%d级地图瓦片 ", level, level + drillDownStep);
        i = i + drillDownStep;
      }
      // One consumer per stage, covering levels level to level + drillDownStep.
      ITileConsumer tileConsumer = createConsumer(level, level + drillDownStep);
      stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(cutLogger);
      this.stages.add(stage);
    }
    logger.info("已完成瓦片预热任务规划");
    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info("瓦片预热区段个数：{}，子任务列表如下：\n {} ", stages.size(),
          StringUtils.join(stages.stream().map(sta -> sta.getName()).iterator(), "\n "));
    }
  }

  /**
   * Always false with batch levels on; otherwise true only for a resumed task whose level + 1
   * already has tiles.
   */
  private boolean isSkipLevel(int level) {
    if (this.enableBatchLevel) {
      return false;
    }
    boolean hasNextLevelTiles = tileOptimizer.hasTileAtLevel(level + 1);
    return this.isResume() && hasNextLevelTiles;
  }

  /**
   * Returns how many extra levels the stage starting at currentLevel also covers; the result is
   * zero without batch levels or at endLevel.
   */
  private int calcDrillDownLevels(int currentLevel) {

    if (!this.enableBatchLevel) {

      return 0;
    }

    int maxLevel = this.endLevel;
    if (currentLevel >= maxLevel) {
      return 0;
    }
    int step = 0;
    boolean isAllLevelSameFilter = tileOptimizer.isSameFilterAtLevels(currentLevel, maxLevel);
    if (isAllLevelSameFilter) {
      step = maxLevel - currentLevel;
      // A positive CUT_LEVEL_SPAN caps a stage at that many levels: span 3 at level 5 with
      // endLevel 10 gives min(5, 2) = 2, so levels 5 to 7.
      if (GlobalTileSettings.CUT_LEVEL_SPAN > 0) {
        step = Math.min(step, GlobalTileSettings.CUT_LEVEL_SPAN - 1);
      } else {
        // Without a span, a stage below level 12 covers two levels. From 12 to 15 it is cut to end
        // at 15 when it would pass 16, e.g. level 13 with endLevel 18 gives step 2. At 16 the step
        // stays endLevel - 16, and above 16 the error is logged and the step is kept.
        final int SPLIT_LEVEL = 12;
        if (currentLevel < SPLIT_LEVEL) {
          step = 1;
        } else if (currentLevel < 16) {
          if (currentLevel + step > 16) {
            step = 15 - currentLevel;
          }
        } else if (currentLevel > 16) {
          logger.error("阶段划分不合理！");
        }
      }

    } else {
      // Filters differ across the range, so at most the next level is joined, and only when its
      // filters match.
      boolean isNextLevelSameFilter = tileOptimizer.isSameFilterAtLevels(currentLevel,
          currentLevel + 1);
      if (isNextLevelSameFilter) {
        step = 1;
      }
    }

    if (step < 0) {
      step = 0;
    }

    return step;
  }

  /**
   * Builds the cutter for levels start to end, with mainLevel set to start and down to end -
   * start. The builder unit uses cutThreadPool while the handler uses the task executor. All
   * stages write through the shared tileSaver with a TileDataDocumentEncoder.
   */
  private ITileConsumer createConsumer(int start, int end) {
    ITileScroll scroll = getTileScroll(start, end);
    /* 创建切图信息MapTileBuilderUnit */
    MapTileBuilderUnit cutterCell = new MapTileBuilderUnit(mapService, cutThreadPool);
    cutterCell.setHasStyle(this.withStyleFilter);
    cutterCell.setMainLevel(start);
    cutterCell.setDown(end - start);
    cutterCell.setOptimizer(tileOptimizer);
    ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1, cutterCell, tileSaver,
        new TileDataDocumentEncoder());
    handlerStream.setLogger(cutLogger);
    handlerStream.setResume(resume);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    tileConsumer.init();
    return tileConsumer;
  }


  private ITileScroll getTileScroll(int start, int end) {
    // The schema holds scrolls only for beginLevel..endLevel, so start must lie in that range for
    // getCount below to have a scroll.
    ITileScroll bboxScroll = cutSchema.getScroll(start);
    // With the global acceleration flag on, a start level above both beginLevel and 12 whose
    // planned range exceeds 500,000 tiles switches to a TileLayoutScroll over the grid and
    // tileSaver. For example, level 14 with 600,000 planned tiles switches.
    if (GlobalTileSettings.USE_MONGOTILE_ACCELERATE && start > this.beginLevel && start > 12
        && bboxScroll.getCount() > 500000) {
      return new TileLayoutScroll(start, grid, tileSaver, null, true);
    } else {
      return bboxScroll;
    }
  }

  @Override
  public void release() {
    // The isReleased flag makes a second call a no-op. The steps below expect init to have run,
    // since tileOptimizer and cutSchema are used without null checks.
    if (this.isReleased) {
      return;
    }
    if (null != cutThreadPool && !cutThreadPool.isShutdown()) {
      cutThreadPool.shutdown();
    }
    tileOptimizer.clearAll();
    cutSchema.release();
    ProcessList.clearCache();
    logger.info("任务缓存已清理");
    super.release();
  }
}
