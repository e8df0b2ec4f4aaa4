package com.gartalix.tiledispatch.consumer.saver;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;
import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.resources.MongodbDao;
import com.gartalix.resources.MongodbFactory;
import com.gartalix.resources.datasource.MongodbDataSource;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;
import com.gartalix.tiledispatch.consumer.saver.endocer.TileDataDocumentEncoder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main tile store: one MongoDB collection holding layout frames (isLayout = 1) and tile data.
 * A tile may be stored as several chunk documents (same level, x, y), joined in insertion order.
 * Versions are kept by begin and end times; the current version has no end time.
 */
public class MongoTileSaver implements ITileSaver {
  private static Logger LOG = LoggerFactory.getLogger(MongoTileSaver.class);

  public static final String lName = "flevel";
  public static final String rName = "fx";
  public static final String cName = "fy";
  public static final String fkey = "fkey";
  public static final String fvectorName = "fvector";
  public static final String fstatis = "fstatis";
  public static final String isLayout = "isLayout";
  public static final String beginTime = "fbeginTime";
  public static final String endTime = "fendTime";

  protected boolean init = false;
  String uri;
  String storageTableName; // collection
  MongodbFactory factory;
  MongodbDao dao;
  boolean enableSharding = false;

  public MongoTileSaver(String uri, String collectionName) {
    this.uri = uri;
    this.storageTableName = collectionName;
  }

  public void setEnableSharding(boolean flag) {
    this.enableSharding = flag;
  }

  @Override
  public synchronized void init(ITaskLogger logger) {
    if (init)
      return;
    factory = new MongodbDataSource(this.getUri()).factory();
    if (logger != null)
      logger.log("判断是否存在 collection: " + storageTableName);
    boolean isExist = factory.collectionExist(storageTableName);
    dao = factory.getDao(storageTableName);
    if (!isExist) {
      if (logger != null)
        logger.log("创建 collection: " + storageTableName);
      factory.createCollection(storageTableName, new CreateCollectionOptions());
      dao.createIndex(new String[]{lName});
      dao.createIndex(new String[]{lName, rName, cName});
      if (this.enableSharding && GlobalTileSettings.ENABLE_MONGO_SHARDING) {
        try {
          factory.setDBSharding();
        } catch (Exception ex) {
          LOG.error("数据库开启分片失败", ex);
        }
        try {
          factory.shardCollectionHashed(storageTableName, "_id");
        } catch (Exception ex) {
          LOG.error("指定分片键失败", ex);
        }
      }
    }
    init = true;
  }

  @Override
  public void init() {
    this.init(null);
  }

  public MongodbDao getMongoDao() {
    return dao;
  }

  public String getUri() {
    return uri;
  }

  private MongoCollection<Document> coll() {
    return dao.getCollection();
  }

  /** The tile's data documents (all versions), leaving out layout frames. */
  private static Bson tile(int level, int x, int y) {
    return Filters.and(Filters.eq(lName, level), Filters.eq(rName, x), Filters.eq(cName, y),
        Filters.exists(isLayout, false));
  }

  private static Bson tile(GridExtent extent) {
    return tile(extent.getLevel(), extent.getX(), extent.getY());
  }

  private static Bson tileOf(Document doc) {
    return tile(doc.getInteger(lName), doc.getInteger(rName), doc.getInteger(cName));
  }

  private static Bson current(Bson tile) {
    return Filters.and(tile, Filters.exists(endTime, false));
  }

  private void insert(List<Document> docs) {
    if (!docs.isEmpty()) {
      coll().insertMany(docs);
    }
  }

  @Override
  public <T> void save(List<T> data, IDocumentEncoder<T> encoder) {
    if (data == null) {
      return;
    }
    List<Document> docs = new ArrayList<>();
    for (T item : data) {
      List<Document> d = encoder.encode(item);
      if (d != null) {
        docs.addAll(d);
      }
    }
    insert(docs);
  }

  @Override
  public <T> void saveItem(T data, IDocumentEncoder<T> encoder) {
    this.save(Arrays.asList(data), encoder);
  }

  /** Closes the current versions of the tiles at endTime. */
  @Override
  public void setEndTime(List<GridExtent> extents, long endTime) {
    for (GridExtent extent : extents) {
      coll().updateMany(current(tile(extent)), Updates.set(MongoTileSaver.endTime, endTime));
    }
  }

  /**
   * Saves new versions beginning at endTime, closing the tiles' current versions at endTime. Docs
   * left by an earlier run with the same time are replaced, so a retry stores each tile once. Null
   * data (a cut that found nothing) saves nothing.
   */
  @Override
  public <T> void updateEndTimeAndSave(List<T> data, long endTime, IDocumentEncoder<T> encoder) {
    if (data == null) {
      return;
    }
    List<Document> docs = new ArrayList<>();
    Map<String, Bson> tiles = new LinkedHashMap<>();
    for (T item : data) {
      List<Document> d = encoder.encode(item, endTime);
      if (d == null) {
        continue;
      }
      for (Document doc : d) {
        tiles.putIfAbsent(doc.get(lName) + "_" + doc.get(rName) + "_" + doc.get(cName), tileOf(doc));
      }
      docs.addAll(d);
    }
    for (Bson tile : tiles.values()) {
      coll().deleteMany(Filters.and(tile, Filters.eq(beginTime, endTime)));
      coll().updateMany(current(tile), Updates.set(MongoTileSaver.endTime, endTime));
    }
    insert(docs);
  }

  /** Sets the begin time of the tiles' current versions. */
  @Override
  public void setBeginTime(List<GridExtent> extents, long beginTime) {
    for (GridExtent extent : extents) {
      coll().updateMany(current(tile(extent)), Updates.set(MongoTileSaver.beginTime, beginTime));
    }
  }

  @Override
  public Map<String, byte[]> getTiles(List<GridExtent> extents, Long max) {
    Map<String, byte[]> tiles = new HashMap<>();
    for (GridExtent extent : extents) {
      byte[] bytes = this.getTile(extent.getLevel(), extent.getX(), extent.getY(), max);
      if (bytes != null) {
        tiles.put(extent.getKey(), bytes);
      }
    }
    return tiles;
  }

  @Override
  public Map<String, byte[]> getTiles(Set<String> extentKeys, Long max) {
    Map<String, byte[]> tiles = new HashMap<>();
    for (String key : extentKeys) {
      String[] s = key.split("_");
      byte[] bytes = this.getTile(Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]), max);
      if (bytes != null) {
        tiles.put(key, bytes);
      }
    }
    return tiles;
  }

  /**
   * The tile's chunks joined in insertion order: of the current version when max is null, else of
   * the version valid at time max (begun at or before max, not ended by max). Null when none.
   */
  private byte[] getTile(int level, int x, int y, Long max) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    boolean found = false;
    for (Document doc : coll().find(tile(level, x, y)).sort(Sorts.ascending("_id"))) {
      Number begin = (Number) doc.get(beginTime);
      Number end = (Number) doc.get(endTime);
      boolean valid = max == null ? end == null
          : (begin == null || begin.longValue() <= max) && (end == null || end.longValue() > max);
      Binary content = doc.get(fvectorName, Binary.class);
      if (valid && content != null) {
        out.writeBytes(content.getData());
        found = true;
      }
    }
    return found ? out.toByteArray() : null;
  }

  /** Replaces the content of the tiles' current versions, keeping their begin time. */
  @Override
  public void updateTiles(Map<String, byte[]> tiles) {
    tiles.forEach((key, bytes) -> {
      String[] s = key.split("_");
      int level = Integer.parseInt(s[0]), x = Integer.parseInt(s[1]), y = Integer.parseInt(s[2]);
      Bson current = current(tile(level, x, y));
      Document old = coll().find(current).first();
      coll().deleteMany(current);
      List<Document> docs = new ArrayList<>();
      int max = TileDataDocumentEncoder.MAX_DATA_SIZE;
      for (int from = 0; from < bytes.length || from == 0; from += max) {
        Document doc = new Document(lName, level).append(rName, x).append(cName, y)
            .append(fvectorName, Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + max)));
        if (old != null && old.get(beginTime) != null) {
          doc.append(beginTime, old.get(beginTime));
        }
        docs.add(doc);
      }
      insert(docs);
    });
  }

  /** Deletes every version of the tiles; layout frames stay. */
  @Override
  public void remove(List<GridExtent> tiles) {
    for (GridExtent extent : tiles) {
      coll().deleteMany(tile(extent));
    }
  }

  @Override
  public boolean hasRecord(GridExtent tile) {
    return coll().find(tile(tile)).projection(new Document("_id", 1)).first() != null;
  }

  /** Whether the tile has a version that began at beginTime. */
  @Override
  public boolean hasRecord(GridExtent tile, Long beginTime) {
    if (beginTime == null) {
      return this.hasRecord(tile);
    }
    Bson q = Filters.and(tile(tile), Filters.eq(MongoTileSaver.beginTime, beginTime));
    return coll().find(q).projection(new Document("_id", 1)).first() != null;
  }

  /**
   * Whether the layout frame of the extent is stored; with useFilter, only a frame built for
   * filterLevel counts.
   */
  public boolean hasRecord(GridExtent extent, Integer filterLevel, boolean useFilter) {
    Document q = new Document(lName, extent.getLevel()).append(rName, extent.getX())
        .append(cName, extent.getY()).append(isLayout, 1);
    if (useFilter) {
      q.append("ffilterLevel", filterLevel);
    }
    return dao.findone(q, new Document("_id", 1)) != null;
  }

  /**
   * Rolls back the update at beginTime on one tile: the versions that began at beginTime are
   * deleted and the versions they replaced (ended at beginTime) now end at endTime, the time of
   * the next update, or are current again when endTime is null.
   */
  @Override
  public void removeAndUpdateEndTime(GridExtent extent, Long beginTime, Long endTime) {
    Bson tile = tile(extent);
    coll().deleteMany(Filters.and(tile, Filters.eq(MongoTileSaver.beginTime, beginTime)));
    Bson replaced = Filters.and(tile, Filters.eq(MongoTileSaver.endTime, beginTime));
    coll().updateMany(replaced, endTime == null ? Updates.unset(MongoTileSaver.endTime)
        : Updates.set(MongoTileSaver.endTime, endTime));
  }
}
