/*
 * Builds an image-cache preheat job for a vector map service. On init it first collects, per
 * level, the tile keys found in the service's own vector storage, or else in the first linked data
 * service that has storage. It then creates one consume stage for each combination of style, tile
 * size, ratio and level. Each stage scrolls over the keys known for its level and passes them to
 * an ImageCacheHandler that writes through a per-style saver. The key map and grid must be loaded
 * before the stages are built, because every scroll reads both.
 */
package com.gartalix.tiledispatch.task.task;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.gartalix.gis.vector_cut.screenloction.cell.ImgCacheCell;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.client.Client;
import com.gartalix.service.config.data_service.IDataService;
import com.gartalix.service.config.vector_service.ICacheable;
import com.gartalix.service.config.vector_service.IVectorService;
import com.gartalix.service.config.vector_service.storage.IStorageInfo;
import com.gartalix.service.mapserver.MapServerAccess;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.VectorCutMongoConsumer;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.ImageCacheHandler;
import com.gartalix.tiledispatch.consumer.saver.ImageCacheTileSaver;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;
import com.gartalix.tiledispatch.consumer.scroll.HashMapTileScroll;
import com.gartalix.tiledispatch.consumer.scroll.ITileScroll;
import com.gartalix.tiledispatch.executor.DoubleQueueExecutor;
import com.gartalix.tiledispatch.task.stage.ITaskStage;
import com.gartalix.tiledispatch.task.stage.TileConsumeStage;
import com.gartalix.tiledispatch.task.task.abstractclass.AbstractTileDispatchTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

public class ImagePreheatTask extends AbstractTileDispatchTask {
  MongodbDataSource mongodbDataSource;
  IVectorService vectorService;
  ICacheable cacheable;
  ImageCacheTileSaver saver;
  Integer beginLevel;
  Integer endLevel;
  List<String> styleIds;
  List<Integer> tileSizeList;
  List<Integer> ratioList;
  Integer type;
  Boolean cover;
  /**
   * Maps a level to its set of "x_y_l" keys; it is filled only for levels inside both the
   * requested range and the storage's own range.
   */
  Map<Integer, Set<String>> tileKeyMap;

  public ImagePreheatTask(String name, MongodbDataSource mongodbDataSource, IVectorService vectorService, List<String> styleIds,
                          List<Integer> tileSizeList, List<Integer> ratioList, Integer beginLevel, Integer endLevel, Integer cacheType, Boolean cover) {
    super(name);
    this.mongodbDataSource = mongodbDataSource;
    this.vectorService = vectorService;
    this.beginLevel = beginLevel;
    this.endLevel = endLevel;
    this.cacheable = this.vectorService.getCacheInfo();
    this.styleIds = styleIds;
    this.tileSizeList = tileSizeList;
    this.ratioList = ratioList;
    this.type = cacheType;
    this.cover = cover;
    // bbox is an inherited field; it is taken from the service so the task covers the service's
    // extent.
    this.bbox = vectorService.getBbox();
  }


  @Override
  public void init() {
    // The isInit guard makes a repeated call a no-op; without it, each call would append another
    // full set of stages.
    if (isInit) return;
    isInit = true;
    // Loaded before buildStages, because every HashMapTileScroll created there receives this map.
    this.tileKeyMap = loadTileKeysFromVectorStorage();
    int taskNum = Runtime.getRuntime().availableProcessors();
    // Sized to the processor count, for example 8 threads on an 8-core host; an executor that was
    // already assigned is kept.
    if (this.executor == null) this.executor = new DoubleQueueExecutor(taskNum);
    // grid must be set before buildStages, since each scroll is built from it.
    grid = this.vectorService.getGridTree();
    buildStages();
  }

  protected void buildStages() {
    MapServerAccess.ImgCacheType imgCacheType;
    // A type of 0 maps to all and 1 maps to layer; every other value, such as 2, falls through to
    // label.
    if(this.type == 0){
      imgCacheType = MapServerAccess.ImgCacheType.all;
    }else if(this.type == 1){
      imgCacheType = MapServerAccess.ImgCacheType.layer;
    }else{
      imgCacheType = MapServerAccess.ImgCacheType.label;
    }
    try {
      for (String styleId : this.styleIds) {
        // The saver is replaced once per style, and createConsumer reads this.saver when it is
        // called, so each consumer writes to its own style's collection, for example
        // "svc_s1_img_cache" for service svc and style s1.
        this.saver = this.createTileSaver(this.vectorService.getId() + "_" + styleId + "_img_cache");
        for(Integer tileSize : this.tileSizeList){
          for(Integer ratio : this.ratioList){
            // A ratio of 1 is named standard and any other ratio high definition; the name is used
            // only in the stage title.
            String ratioName = ratio == 1 ? "标准" : "高清";
            ImgCacheCell cell = new ImgCacheCell(this.vectorService.getId(), styleId, tileSize, ratio, this.vectorService.getClient().getMapServerAccess(),
                this.vectorService.getClient().getNodeManager(), imgCacheType);
            // The level range is inclusive, so 2 styles, 1 size, 2 ratios and levels 3 to 5 yield
            // 2×1×2×3 = 12 stages.
            for (int level = beginLevel; level <= endLevel; ++level) {
              ITileScroll scroll = new HashMapTileScroll(level, grid, this.tileKeyMap);
              // The inherited tileConsumer field is overwritten on every pass; each stage keeps
              // its own consumer reference.
              tileConsumer = this.createConsumer(cell, scroll, level);
              String consumeStageName = "生产样式为" + styleId + ",大小为" + tileSize + "的第" + level + "级别" + ratioName + "图片缓存瓦片";
              ITaskStage cacheStage = new TileConsumeStage(consumeStageName, tileConsumer);
              cacheStage.setLogger(this.cutLogger);
              this.stages.add(cacheStage);
            }
          }
        }
      }
    }
    catch (Exception ex) {
      this.log(ex.getMessage());
      // Any failure while building stages aborts init, with the cause attached.
      throw new RuntimeException("图缓任务buildStages失败", ex);
    }
  }

  /**
   * Resolution order: the service's own storage first, then the linked data services in list
   * order; if neither yields storage, an empty map is returned with a warning rather than an
   * exception.
   */
  private Map<Integer, Set<String>> loadTileKeysFromVectorStorage() {
    Map<Integer, Set<String>> result = new HashMap<>();
    try {
      Client client = this.vectorService.getClient();
      IStorageInfo vectorStorageInfo = this.vectorService.getStorageInfo();
      if (vectorStorageInfo == null) {
        List<String> dataServiceIds = this.vectorService.getDataServiceIds();
        if (dataServiceIds == null || dataServiceIds.isEmpty()) {
          this.log("警告: 地图服务 " + this.vectorService.getId() + " 没有配置存储信息且未关联任何数据服务");
          return result;
        }
        boolean foundStorage = false;
        // The first data service with storage wins and the loop breaks, so later services are
        // never read.
        for (String dataServiceId : dataServiceIds) {
          IDataService dataService = (IDataService) client.getDataServiceManager().get(dataServiceId);
          if (dataService == null) {
            this.log("警告: 未找到数据服务 " + dataServiceId);
            continue;
          }
          IStorageInfo storageInfo = dataService.getStorageInfo();
          if (storageInfo != null) {
            this.log("使用数据服务 " + dataServiceId + " 的存储信息");
            loadTilesFromStorage(storageInfo, result);
            foundStorage = true;
            break;
          }
          this.log("警告: 数据服务 " + dataServiceId + " 没有配置存储信息");
        }

        if (!foundStorage) {
          this.log("警告: 地图服务 " + this.vectorService.getId() + " 及其关联的数据服务均无法获取瓦片存储信息");
          return result;
        }
      } else {
        this.log("使用地图服务 " + this.vectorService.getId() +" " + "自身的存储信息");
        loadTilesFromStorage(vectorStorageInfo, result);
      }

      // For example, levels 3 and 4 with 4 and 16 keys log "2 levels, 20 tiles".
      long totalTiles = result.values().stream().mapToLong(Set::size).sum();
      this.log("瓦片编号加载完成，总共 " + result.size() + " 个级别，" + totalTiles + " 个瓦片");
      return result;
    } catch (Exception e) {
      // This also catches failures from loadTilesFromStorage, which has already logged them once.
      this.log("加载瓦片编号失败: " + e.getMessage());
      throw new RuntimeException("加载瓦片编号失败", e);
    }
  }

  /**
   * 从存储信息中加载瓦片编号
   *
   * @param storageInfo 存储信息
   * @param result      结果集合
   */
  private void loadTilesFromStorage(IStorageInfo storageInfo, Map<Integer, Set<String>> result) {
    try {
      // Assumes the storage's data source bean is a MongodbDataSource; any other type throws
      // ClassCastException, which the catch below wraps.
      MongodbDataSource ds = (MongodbDataSource) storageInfo.getDataSource().getBean();
      MongoTileSaver vtileSaver = new MongoTileSaver(ds.getUri(), storageInfo.getStorageName());
      vtileSaver.init();
      // Clamps the requested range to what the storage holds: a request for 5 to 15 against
      // storage 0 to 12 gives 5 to 12.
      int startLevel = Math.max(this.beginLevel, storageInfo.getStartLevel());
      int endLevel = Math.min(this.endLevel, storageInfo.getEndLevel());
      // Disjoint ranges add nothing to the result.
      if (startLevel > endLevel) {
        log("警告: 起始层级 " + startLevel + " 大于终止层级 " + endLevel + "，跳过查询");
        return;
      }
      final int pageSize = 10000;

      for (int level = startLevel; level <= endLevel; level++) {
        // The entry is created even when the level has no tiles, so such levels map to an empty
        // set.
        result.computeIfAbsent(level, k -> new HashSet<>());
        Document query = new Document();
        query.put(MongoTileSaver.lName, level);
        // Only documents that lack the isLayout field are counted and read.
        query.put(MongoTileSaver.isLayout, new Document("$exists", false));
        // The projection returns only the row, column and level fields.
        Document fields = new Document();
        fields.put(MongoTileSaver.rName, 1);
        fields.put(MongoTileSaver.cName, 1);
        fields.put(MongoTileSaver.lName, 1);
        long totalCount = vtileSaver.getMongoDao().count(query);
        log("级别 " + level + " 共有 " + totalCount + " 个瓦片");
        if (totalCount == 0) {
          continue;
        }
        // For example, 25000 documents at 10000 per page give 3 pages.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        int count = 0;
        for (int page = 0; page < totalPages; page++) {
          FindIterable<Document> findIterable = vtileSaver.getMongoDao().findCollection(query, fields);
          // Each page reissues the query and moves through it with skip and limit.
          findIterable.skip(page * pageSize);
          findIterable.limit(pageSize);

          // try-with-resources closes each page's cursor before the next query.
          try (MongoCursor<Document> cursor = findIterable.iterator()) {
            while (cursor.hasNext()) {
              Document doc = cursor.next();
              Integer x = doc.getInteger(MongoTileSaver.rName);
              Integer y = doc.getInteger(MongoTileSaver.cName);
              Integer l = doc.getInteger(MongoTileSaver.lName);

              // Documents missing any coordinate are skipped, so count can be lower than
              // totalCount.
              if (x == null || y == null || l == null) continue;
              // Row 3, column 7 at level 5 gives "3_7_5"; the set drops duplicate keys, but count
              // still counts each accepted document.
              String tileKey = x + "_" + y + "_" + l;
              result.get(level).add(tileKey);
              count++;
            }
          }
          // Progress is logged every tenth page and on the last one: with 25 pages, after pages
          // 10, 20 and 25.
          if ((page + 1) % 10 == 0 || page == totalPages - 1) {
            log("级别 " + level + " 查询进度: " + (page + 1) + "/" + totalPages + " 页，已加载 " + count + " 个瓦片");
          }
        }

        log("完成级别 " + level + " 的瓦片加载，共 " + count + " 个瓦片");
      }
    } catch (Exception e) {
      this.log("从存储信息加载瓦片失败: " + e.getMessage());
      throw new RuntimeException("从存储信息加载瓦片失败", e);
    }
  }

  private ITileConsumer createConsumer(ImgCacheCell cell, ITileScroll scroll, Integer level) {
    // All handlers share the task executor and use the style saver current at call time, together
    // with the cover flag.
    ITileHandlerStream handlerStream = new ImageCacheHandler(this.executor, 1, cell, this.saver, new TileDataDocumentEncoder(), this.cover);
    handlerStream.setResume(this.resume);
    ITileConsumer tileConsumer = new VectorCutMongoConsumer(scroll, handlerStream);
    tileConsumer.setLogPool(this.logPool);
    tileConsumer.setLogger(this.cutLogger);
    // The consumer is initialised here, so each stage receives it ready to run.
    tileConsumer.init();
    return tileConsumer;
  }

  private ImageCacheTileSaver createTileSaver(String storageName) {
    try {
      // The cache is written through the task's own mongodbDataSource, not the source that holds
      // the vector tiles.
      ImageCacheTileSaver tileSaver = new ImageCacheTileSaver(this.mongodbDataSource.getUri(), storageName);
      tileSaver.setEnableSharding(true);
      tileSaver.init(this.cutLogger);
      return tileSaver;
    } catch (Exception ex) {
      this.log("创建缓存存储失败 :" + ex.getMessage());
      // Rethrows as a RuntimeException that carries only the message text.
      throw new RuntimeException(ex.getMessage());
    }
  }
}
