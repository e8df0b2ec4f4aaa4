/*
 * Stores cached tile images in one MongoDB collection, keyed by a composite id built from a grid
 * extent and an image cache cell. init connects through a data source built from getUri(), creates
 * the collection if it is absent, and can shard it on a hashed _id. The extent-and-cell hasRecord
 * and remove overloads then use the DAO that init obtained, so init must run before them.
 */
package com.gartalix.tiledispatch.consumer.saver;

import com.mongodb.client.model.CreateCollectionOptions;
import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.gis.vector_cut.screenloction.cell.ImgCacheCell;
import com.gartalix.resources.MongodbDao;
import com.gartalix.resources.MongodbFactory;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageCacheTileSaver implements ITileSaver {
  private static Logger LOG = LoggerFactory.getLogger(ImageCacheTileSaver.class);

  /**
   * Guards init so that repeated calls after a successful run do not reconnect or recreate the
   * collection.
   */
  protected boolean init = false;
  public static String lName = "flevel";
  public static String rName = "fx";
  public static String cName = "fy";
  String uri;
  String ip;
  int port;
  String namespace;
  String storageTableName; // collection
  String userName;
  String password;
  MongodbFactory factory;

  MongodbDao dao;
  boolean enableSharding = false;

  public void setEnableSharding(boolean flag) {
    this.enableSharding = flag;
  }

  /**
   * A non-empty uri passed here is returned unchanged by getUri, and the ip, port, namespace and
   * credential fields are then not used.
   */
  public ImageCacheTileSaver(String uri, String collectionName) {
    this.storageTableName = collectionName;
    this.uri = uri;
  }

  @Override
  public void init(ITaskLogger logger) {
    if (init)
      return;
    factory = new MongodbDataSource(this.getUri()).factory();
    /** 不存在集合则创建集合 */
    if (logger != null)
      logger.log("判断是否存在 collection: " + storageTableName);
    // The existence check must come before createCollection, because it decides whether creation
    // and sharding happen at all.
    boolean isExist = factory.collectionExist(storageTableName);
    dao = factory.getDao(storageTableName);
    if (!isExist) {
      if (logger != null)
        logger.log("创建 collection: " + storageTableName);

      factory.createCollection(storageTableName, new CreateCollectionOptions());
      // Sharding needs both the instance flag and the global setting. Both steps catch and log
      // their failures, so init still completes and marks itself done with an unsharded
      // collection.
      if (this.enableSharding && GlobalTileSettings.ENABLE_MONGO_SHARDING) {
        try {
          factory.setDBSharding();
        } catch (Exception ex) {
          LOG.error("数据库开启分片失败", ex);
        }
        LOG.info("指定集合{}的分片字段: {}", storageTableName, "_id");
        try {
          factory.shardCollectionHashed(storageTableName, "_id");
        } catch(Exception ex) {
          LOG.error("指定分片键失败", ex);
        }
      }
    }
    // Set only at the end, so if any step above throws an exception that is not caught, the flag
    // stays false and the next call tries again.
    init = true;
  }

  @Override
  public void init() {
    this.init(null);
  }

  @Override
  public <T> void save(List<T> data, IDocumentEncoder<T> encoder) {}

  @Override
  public <T> void saveItem(T data, IDocumentEncoder<T> encoder) {}

  @Override
  public void setEndTime(List<GridExtent> extents, long endTime) {}

  @Override
  public <T> void updateEndTimeAndSave(List<T> data, long endTime, IDocumentEncoder<T> encoder) {}

  @Override
  public void setBeginTime(List<GridExtent> extents, long beginTime) {}

  @Override
  public Map<String, byte[]> getTiles(List<GridExtent> extents, Long max) {
    return null;
  }

  @Override
  public Map<String, byte[]> getTiles(Set<String> extentKeys, Long max) {
    return null;
  }

  @Override
  public void updateTiles(Map<String, byte[]> tiles) {}

  @Override
  public boolean hasRecord(GridExtent tile) {
    return false;
  }

  @Override
  public boolean hasRecord(GridExtent tile, Long beginTime) {
    return this.hasRecord(tile);
  }

  @Override
  public void remove(List<GridExtent> tiles) {

  }

  /**
   * 根据图的id进行id查询，判断是否存在
   * @param extent
   * @param cell 用作查询显示图的相关信息：分辨率等
   * @return
   */
  public boolean hasRecord(GridExtent extent, ImgCacheCell cell) {
    Document data = new Document();
    // The id joins x, y, level, tile size, ratio and cache type with underscores, so an extent at
    // x 3, y 5, level 2 starts its id with "3_5_2_". remove builds the same string, so the two
    // must stay in step.
    String idStr = extent.getX() + "_" + extent.getY() + "_" +
            extent.getLevel() + "_" + cell.getTileSize() + "_" + cell.getRatio() + "_" + cell
            .getImgCacheType();
    data.put("_id", idStr);
    Document info = new Document();
    // The projection keeps only _id, so the lookup does not transfer the stored image.
    info.put("_id", 1);
    Document r = dao.findone(data, info);
    // findone returns null when no document has this id, which means the tile is not cached.
    if(r == null) {
      return false;
    }
    return true;
  }

  public void remove(GridExtent extent, ImgCacheCell cell) {
    Document data = new Document();
    String idStr = extent.getX() + "_" + extent.getY() + "_" +
            extent.getLevel() + "_" + cell.getTileSize() + "_" + cell.getRatio() + "_" + cell
            .getImgCacheType();
    data.put("_id", idStr);
    // Deletes at most the single document whose id matches the key built above.
    dao.deleteone(data);
  }

  @Override
  public void removeAndUpdateEndTime(GridExtent extent, Long beginTime, Long endTime) {}


  public String getUri() {
    if (StringUtils.isEmpty(uri)) {
      uri = ip + ':' + port + '/' + namespace;
      if (StringUtils.isNotEmpty(userName))
        uri = userName + ':' + password + '@' + uri;
      uri = "mongodb://" + uri;
    }
    return uri;
  }

  /**
   * The factory is created only in init, so setting a new uri after init does not change the
   * connection.
   */
  public void setUri(String uri) {
    this.uri = uri;
  }
}
