/*
 * Cuts one layer's vector tiles into MongoDB storage as a sequence of stages over level ranges.
 * init opens a MongoTileSaver and a thread pool, fills a missing bbox from the data service and
 * calls buildStages. For each range, buildStages adds a produce stage, unless the range's data set
 * filter repeats the previous one, followed by a consume stage. Producer and consumer share the
 * same saver and executor, and the consumer's scroll reads from that saver starting at the range's
 * start level. success marks the storage info complete, saves the data service and, unless
 * resuming, drops the caches of vector services built on the same data service.
 */
package com.gartalix.tiledispatch.task.task;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.LayerTileCutterCell;
import com.gartalix.tiledispatch.producer.cell.ITileLayoutCell;
import com.gartalix.tiledispatch.producer.cell.TileLayoutCell;
import com.gartalix.gis.vector_cut.screenloction.cell.process.ProcessList;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.resources.command.QueryFilter;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.DataServiceBean;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.layer.ILayer;
import com.gartalix.service.config.vector_service.layer.ILayerLevel;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.config.vector_service.storage.StorageInfoBean;
import com.gartalix.service.config.vector_service.storage.StorageInfoShell;
import com.gartalix.service.manager.vector_service.IVectorServiceManager;
import com.gartalix.spatial.grid.Constants;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.TileListCutHandler;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.GridExtentDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.consumer.scroll.TileLayoutScroll;
import com.gartalix.tiledispatch.producer.ITileProducer;
import com.gartalix.tiledispatch.producer.TileLayoutProducer;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.stage.TileProduceStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 切片任务
 */
public class TileLayerCutTask extends AbstractTileDispatchTask {

  /**
   * Instance logger; the subclass declares a field of the same name, which hides this one there.
   */
  Logger logger = LoggerFactory.getLogger(TileLayerCutTask.class);
  /**
   * The data service is always taken from the data set of the first level this layer's map yields,
   * so the level map must not be empty.
   */
  protected ILayer layer;

  /**
   * Supplies the URI each saver connects to and the id written into the storage info.
   */
  protected MongodbDataSource mongodbDataSource;
  //瓦片存储器
  protected MongoTileSaver saver;
  //记录点线面
  protected LAYER_TYPE layerType = LAYER_TYPE.all;
  /**
   * Range width once a range has reached level 10; below that, buildStages starts with a width of
   * 2.
   */
  public static final int CUT_INTERVAL = 4;


  /**
   * Same as the seven-argument constructor but with an explicit bbox, which init keeps because it
   * only fills a blank bbox.
   */
  public TileLayerCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource,
      Integer beginLevel,
      Integer endLevel, LAYER_TYPE layerType, String bbox) {
    this(name, layer, grid, dataSource, beginLevel, endLevel, layerType);
    this.bbox = bbox;
  }

  public TileLayerCutTask(String name, ILayer layer, IGridSystem grid, MongodbDataSource dataSource,
      Integer beginLevel,
      Integer endLevel, LAYER_TYPE layerType) {
    // The layer type is appended to the task name, e.g. name A with type layer gives "A - layer".
    super(name + " - " + layerType);
    this.layer = layer;
    this.grid = grid;
    this.beginLevel = beginLevel;
    this.endLevel = endLevel;
    this.layerType = layerType;
    this.mongodbDataSource = dataSource;
  }

  @Override
  public void init() {
    // Repeated calls return at once, so stages and storage info are built only once per instance.
    if (isInit) {
      return;
    }
    isInit = true;

    // Runs first because, when not resuming, it drops the existing tile storage, and because
    // buildStages hands saver to every producer and consumer.
    saver = createTileSaver();
    // An executor set beforehand is kept; otherwise a fixed pool is created with one thread per
    // available processor and an unbounded queue.
    if (executor == null) {
      int taskNum = Runtime.getRuntime().availableProcessors();
      this.executor = new ThreadPoolExecutor(taskNum, taskNum, 0, TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<Runnable>());
    }

    // Clears the ProcessList cache before any cutter cell is built.
    ProcessList.clearCache();

    //获取数据底图服务
    IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet()
        .getDataService();
    // A bbox is copied from the data service only when its grid unit is meter, none was given and
    // the service has a non-blank one; it must happen before buildStages because producers take
    // bbox when built.
    if (((DataServiceBean) dataService.getBean()).getGridUnit().equals(Constants.GRID_UNIT.meter)
        && StringUtils.isBlank(bbox)
        && StringUtils.isNotBlank(((DataServiceBean) dataService.getBean()).getBbox())
    ) {
      bbox = ((DataServiceBean) dataService.getBean()).getBbox();
    }
    buildStages();
    //添加瓦片存储信息
    Client client = dataService.getClient();
    // Storage info is registered only for the layer type; a failed update fails init.
    if (layerType == LAYER_TYPE.layer) {
      IStorageInfo storageInfo = createStorageInfo(dataService);
      dataService.addStorageInfo(storageInfo);
      try {
        client.getDataServiceManager().update(dataService);
        logger.debug("更新瓦片存储信息: {}", storageInfo.getStorageName());
      } catch (Exception e) {
        logger.error("更新瓦片存储信息失败", e);
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * 构建分阶段
   */
  protected void buildStages() {
    // Ranges start two levels wide below level 10 and become four wide once a range ends at level
    // 10 or above, and a tail of two or fewer levels joins the current range. With beginLevel 1
    // and endLevel 18 this gives 1-3, 4-6, 7-9, 10-12 and 13-18: at start 10 the width is still 2,
    // and at start 13 the end 17 leaves one level, so it becomes 18.
    int interval = beginLevel < 10 ? 2 : CUT_INTERVAL;
    List<String> filterList = new ArrayList<>();
    int end;
    // The next range starts at end + 1, so setting start to 0 further down does not disturb the
    // walk.
    for (int start = this.beginLevel; start <= endLevel; start = end + 1) {
      //区间终点不超过endLevel
      end = start + interval < endLevel ? start + interval
          : endLevel;
      //最后剩余不超过两层,将它合并做当前区间
      if (endLevel - end <= 2) {
        end = endLevel;
      }
      // The wider interval applies from the next range only, because end is already fixed here.
      if (end >= 10) {
        interval = CUT_INTERVAL;
      }

      // A producer is skipped when this range's filter equals the previous range's; Objects.equals
      // also treats two null filters as equal, so consecutive ranges without a combined filter get
      // no produce stage of their own.
      boolean needProducer = true;
      String filter = getDataSetFilter(start, end);
      if (filterList.size() > 0
          && Objects.equals(filter, filterList.get(filterList.size() - 1))) {
        needProducer = false;
      }
      filterList.add(filter);

      Integer filterLevel = null;
      String consumeStageName;
      //组装栅格生产环节
      if (needProducer) {
        // A range starting at level 1 is widened to level 0 for both its producer and its
        // consumer; the filter above was already computed from level 1.
        int gridBeginLevel = start == 1 ? 0 : grid.getBeginLevel();
        start = start == 1 ? 0 : start;
        String produceStageName = "构建" + gridBeginLevel + "至" + start + "级别数据服务瓦片框架";
        TileLayoutCell cell = new TileLayoutCell(layer);
        cell.setMainLevel(start);
        // Down is the number of levels below the main level, e.g. 3 for range 0-3.
        cell.setDown(end - start);
        ITileProducer producer = createProducer(start, end, cell);

        // filterLevel stays null unless a producer was built and its cell reports differing
        // filters; the consumer's scroll then receives this start level.
        if (!cell.isSameFilter()) {
          filterLevel = start;
        }

        // The produce stage is added before the consume stage of the same range, so stages holds
        // them in that order.
        ITaskStage stage = new TileProduceStage(produceStageName, producer, start,
            end);
        stage.setLogger(cutLogger);
        stages.add(stage);
      }

      //组装瓦片生产环节
      consumeStageName = "生产" + start + "至" + end + "级别数据服务（" + layerType + "）瓦片";
      ITileConsumer tileConsumer = createConsumer(start, end, filterLevel);
      ITaskStage stage = new TileConsumeStage(consumeStageName, tileConsumer);
      stage.setLogger(cutLogger);
      stages.add(stage);
    }
  }

  /**
   * 建立消费者
   */
  protected ITileConsumer createConsumer(int start, int end, Integer filterLevel) {
    // The cutter cell spans end - start levels below start. The handler cuts with the shared
    // executor and writes through saver, and the scroll pages from saver beginning at level start,
    // passing filterLevel on.
    ITileCutterCell cutterCell = new LayerTileCutterCell(layer, layerType);
    cutterCell.setDown(end - start);
    ITileHandlerStream handlerStream = new TileListCutHandler(executor, 1,
        cutterCell,
        saver,
        new TileDataDocumentEncoder());
    handlerStream.setLogger(cutLogger);
    handlerStream.setResume(resume);
    ITileScroll scroll = new TileLayoutScroll(start, grid, saver, filterLevel, true);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(logPool);
    tileConsumer.setLogger(cutLogger);
    // init runs here, so the consumer is ready by the time its stage is added.
    tileConsumer.init();
    return tileConsumer;
  }

  /**
   * 建立生产者
   */
  protected ITileProducer createProducer(int start, int end,
      ITileLayoutCell cell) {
    // Uses the same saver and executor as the consumers, along with bbox, the layer id and an
    // extent encoder keyed to start.
    ITileProducer tileProducer = new TileLayoutProducer(
        cell,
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
  private MongoTileSaver createTileSaver() {
    IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet()
        .getDataService();
    // Unless resuming, tiles in the storage already registered on the data service are dropped
    // before the new saver opens; without storage info nothing is dropped.
    if (!resume) {
      IStorageInfo storageInfo = dataService.getStorageInfo();
      if (storageInfo != null) {
        log("删除瓦片, 开始");
        storageInfo.drop();
        log("删除瓦片, 结束");
      }
    }
    String storageName = dataService.getStorageName();
    // Label runs write to the data service's label storage name; every other type uses the main
    // storage name.
    if (layerType == LAYER_TYPE.label) {
      storageName = dataService.getLabelStorageName();
    }
    MongoTileSaver tileSaver = new MongoTileSaver(mongodbDataSource.getUri(),
        storageName);
    tileSaver.setEnableSharding(true);
    tileSaver.init(cutLogger);
    return tileSaver;
  }

  @Override
  public void success() throws Exception {
    IDataService dataService = layer.getLevelMap().values().iterator().next().getDataSet()
        .getDataService();
    Client client = dataService.getClient();
    IStorageInfo storageInfo = dataService.getStorageInfo();
    // createStorageInfo registers storage as incomplete; it is marked complete only here. A run of
    // another type on a data service without storage info has none to mark. A failed update is
    // rethrown unchecked and skips the cache drop and super.success().
    if (storageInfo != null) {
      storageInfo.setCompleted(true);
    }
    try {
      client.getDataServiceManager().update(dataService);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    //更新矢量服务缓存
    IVectorServiceManager vectorServiceManager = client.getVectorServiceManager();
    // All vector services are listed, and those where any level of any layer points at this data
    // service's id are kept; the lambda's layer variable shadows the field.
    List<IVectorService> services = vectorServiceManager.list(new QueryFilter());
    services.stream().filter(service -> {
      //找到使用这个数据底图的矢量服务器
      for (ILayer layer : service.getLayerMap().values()) {
        for (ILayerLevel level : layer.getLevelMap().values()) {
          if (dataService.getId().equals(level.getDataSet().getDataService().getId())) {
            return true;
          }
        }
      }
      return false;
    }).forEach(service -> {
      ICacheable cacheable = service.getCacheInfo();
      // Caches are dropped only on a fresh run; a failing drop is rethrown unchecked, which stops
      // the remaining services and skips super.success().
      if (cacheable != null && !resume) {
        try {
          cacheable.drop(service.getId(), null);
        } catch (Exception exception) {
          throw new RuntimeException(exception);
        }
      }
    });

    super.success();
  }

  /**
   * 获取数据过滤器语句
   */
  private String getDataSetFilter(Integer beginLevel, Integer endLevel) {
    // Returns null when any level in the range is missing from the map, or when a non-virtual
    // level has a null or empty filter; virtual levels skip that check. Otherwise the range's
    // filter expressions are joined with " or ", e.g. levels 4-6 with filters a, b and c give "a
    // or b or c". A range with beginLevel above endLevel also gives null.
    Map<Integer, ILayerLevel> levelMap = layer.getLevelMap();
    for (int i = beginLevel; i <= endLevel; i++) {
      ILayerLevel layerLevel = levelMap.get(i);
      if (levelMap.get(i) == null) {
        return null;
      }
      if (!layerLevel.isVirtual()) {
        String filterStr = layerLevel.getFilterExpression();
        if (filterStr == null) {
          return null;
        }
        if ("".equalsIgnoreCase(filterStr)) {
          return null;
        }
      }
    }
    List<String> filters = new ArrayList<>();
    for (int i = beginLevel; i <= endLevel; i++) {
      if (levelMap.get(i) != null) {
        String filterStr = levelMap.get(i).getFilterExpression();
        filters.add(filterStr);
      }
    }
    if (!filters.isEmpty()) {
      return StringUtils.join(filters, " or ");
    }
    return null;
  }

  /**
   * 创建瓦片存储器信息
   */
  private IStorageInfo createStorageInfo(IDataService dataService) {
    // Records the data source id, the task's level range and the main storage name. The label
    // storage name is added only when the layer has a label whose type is not point; completed
    // starts false, and the bean is wrapped with the data service's client.
    StorageInfoBean storageInfoBean = new StorageInfoBean();
    storageInfoBean.setDataSourceId(mongodbDataSource.getId());
    storageInfoBean.setStartLevel(beginLevel);
    storageInfoBean.setEndLevel(endLevel);
    //获得切片瓦片存储桶
    storageInfoBean.setStorageName(dataService.getStorageName());
    //获取不是点的label
    if (layer.getLabel() != null
        && layer.getLabel().getType() != com.gartalix.service.config.Constants.LABEL_TYPE.point) {
      // 切片label存储桶
      storageInfoBean.setLabelStorageName(dataService.getLabelStorageName());
    }
    storageInfoBean.setCompleted(false);
    return new StorageInfoShell(dataService.getClient(), storageInfoBean);
  }
}
