/*
 * Yields the tiles of one level by reading the parent level's records from the tile saver's
 * MongoDB collection in pages of length records, then splitting each parent key into its four
 * child keys at this level. At the grid's begin level, when no parent records come back, it reads
 * this level's own records instead. Keys wait in tileKey: hasNext refills the queue when it is
 * empty and ends the scroll when a query finds nothing, while next polls a key and turns it into a
 * TileLayout. init() must run before getCount(), which reports the estimate it stores.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.spatial.grid.Grid;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;
import com.gartalix.tiledispatch.producer.cell.TileLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileSaverScroll<T> implements ITileScroll {

  protected Logger logger = LoggerFactory.getLogger(TileSaverScroll.class);
  public boolean init = false;
  protected Grid grid;
  /**
   * Page size passed as the query limit.
   */
  protected int length = 1000000; // 一个批次最多 100w 个网格
  /**
   * Skip offset for the next page query.
   */
  protected int current = 0;
  protected int level;

  protected MongoTileSaver tileSaver;
  protected ConcurrentLinkedQueue<String> tileKey = new ConcurrentLinkedQueue<>();
  protected long count = 0;
  /**
   * Once true, hasNext returns false without querying again.
   */
  protected boolean isOver = false;
  protected boolean logQueries = true;

  /**
   * When non-null, queries also require isLayout=1 and this ffilterLevel.
   */
  protected Integer filterLevel;

  public TileSaverScroll(int level, Grid grid, MongoTileSaver tileSaver, Integer filterLevel, boolean logQueries) {
    this.grid = grid;
    this.tileSaver = tileSaver;
    this.level = level;
    this.logQueries = logQueries;
    this.filterLevel = filterLevel;
  }

  /**
   * 是否还有待处理的瓦片，队列为空时查询下一个批次
   *
   * @return 是否还有待处理的瓦片
   */
  public synchronized boolean hasNext() {
    if (isOver) {
      return false;
    }
    if (!this.tileKey.isEmpty()) {
      return true;
    }
    // The queue is empty, so read the next page into it.
    this.getTilesPlan(this.logQueries);
    if (this.tileKey.isEmpty()) {
      this.isOver = true;
      return false;
    }

    long nPlanNum = this.tileKey.size();
    // Every batch read moves the skip offset past it, so the next query reads the records that
    // follow; the scroll ends when a query comes back empty.
    this.current = this.current + this.length;

    if (Log4jUtil.isDiagnoseEnable()) {
      logger.info("根据mongodb中的上级瓦片计算，{} 级待处理瓦片个数约为: {}", this.level, nPlanNum);
    }
    return true;
  }


  @Override
  public void init() {
    if (this.init) {
      return;
    }
    // getCount(level + 1) counts records at level itself, so the begin level counts its own
    // records and any other level counts its parents. getCount() multiplies the latter by 4, since
    // each parent yields four children: 250 parents give an estimate of 1000.
    if (this.level == this.grid.getBeginLevel()) {
      this.count = this.getCount(level + 1);
    } else {
      this.count = this.getCount(level);
    }

    this.init = true;
  }

  public Long getCount() {
    if (this.level == this.grid.getBeginLevel()) {
      return this.count;
    } else {
      return this.count * 4;
    }
  }

  @Override
  public TileLayout next() {
    // An empty queue yields null, because next() never queries on its own.
    String tile = this.tileKey.poll();
    if (tile == null) {
      return null;
    }
    // When the last queued key is taken, current is already past the batch just read, so the
    // scroll stays open; hasNext() then queries again and ends when that query comes back empty.
    if (this.tileKey.isEmpty()) {
      boolean hasNextBatch = this.current > 0;
      this.isOver = !hasNextBatch;
    }
    return this.getGridExtentByTileKey(tile);
  }

  private void getTilesPlan(boolean logQueries) {
    if (logQueries) {
      logger.info("查询一个批次的瓦片框架：{}级, {} ~ {}", this.level, this.current,
          this.current + this.length);
    }
    // Reads one page of parent records, one level up, starting at the current offset.
    String[] parentTileKeys = this.getCreateTiles(this.level - 1, this.current, this.length);
    logger.info("查询上级瓦片个数： {}", parentTileKeys.length);
    // This fallback applies to every batch of the begin level, when no parent records exist.
    if (parentTileKeys.length == 0 && this.level == this.grid.getBeginLevel()) {
      // 起始级别没有上级网格时，直接取本级网格
      parentTileKeys = this.getCreateTiles(this.level, this.current, this.length);

      for (int i = 0; i < parentTileKeys.length; i++) {
        this.tileKey.offer(parentTileKeys[i]);
      }
    } else {
      if (parentTileKeys.length == 0) {
        return;
      }
      for (int i = 0; i < parentTileKeys.length; i++) {
        String surplus = "";
        String tileKeyStr = parentTileKeys[i];
        // The "@layers" suffix, '@' included, is kept and appended to each child key.
        if (parentTileKeys[i].indexOf("@") != -1) {
          int index = parentTileKeys[i].indexOf("@");
          surplus = parentTileKeys[i].substring(index);
          tileKeyStr = parentTileKeys[i].substring(0, index);
        }
        String[] previousTileKeys = tileKeyStr.split("_");
        if (Log4jUtil.isDiagnoseEnable() && parentTileKeys.length < 10) {
          logger
              .info("根据上级网格{}，分裂出4个瓦片", tileKeyStr);
        }
        // Only the first two parts are read; the parent's level part is dropped.
        int previousX = Integer.valueOf(previousTileKeys[0]);
        int previousY = Integer.valueOf(previousTileKeys[1]);
        // Each child index doubles the parent's. Example: parent "3_5_6" at level 7 gives
        // "6_10_7", "7_10_7", "6_11_7" and "7_11_7".
        this.tileKey.offer(previousX * 2 + "_" + previousY * 2 + "_" + this.level + surplus);
        this.tileKey.offer((previousX * 2 + 1) + "_" + previousY * 2 + "_" + this.level + surplus);
        this.tileKey.offer(previousX * 2 + "_" + (previousY * 2 + 1) + "_" + this.level + surplus);
        this.tileKey
            .offer((previousX * 2 + 1) + "_" + (previousY * 2 + 1) + "_" + this.level + surplus);
      }
    }
  }

  private TileLayout getGridExtentByTileKey(String tileKey) {
    // The level comes from the key itself; the text after '@' becomes the layout's second
    // argument, which the producer reads as its extra filter.
    String[] levelAndLayers = tileKey.split("@");
    String[] key = levelAndLayers[0].split("_");
    GridExtent gridExtent = this.grid
        .getExtent(Integer.valueOf(key[2]), Integer.valueOf(key[0]), Integer.valueOf(key[1]));
    String layers = null;
    if (levelAndLayers.length > 1) {
      layers = levelAndLayers[1];
    }
    return new TileLayout(gridExtent, layers);
  }


  /**
   * 获取需要创建的瓦片 key
   *
   * @param level 网格级别
   * @param begin 跳过的记录数
   * @param length 最多返回的记录数
   * @return 瓦片 key 数组
   */
  public String[] getCreateTiles(int level, int begin, int length) {
    Document data = new Document();
    data.put(MongoTileSaver.lName, level);
    // With a filter level, only layout records of that filter level match; without one, isLayout=1
    // is required only at level 2.
    if(this.filterLevel!=null){
      data.put(MongoTileSaver.isLayout, 1);
      data.put("ffilterLevel", this.filterLevel);
    }else if(level == 2){
      data.put(MongoTileSaver.isLayout, 1);
    }
    Document fields = new Document();
    // Only level, row, column and layers are fetched, which is all createKeyTile reads.
    fields.put(MongoTileSaver.lName, 1);
    fields.put(MongoTileSaver.rName, 1);
    fields.put(MongoTileSaver.cName, 1);
    fields.put("flayers", 1);
    FindIterable<Document> fi = this.tileSaver.getMongoDao().findCollection(data, fields);
    fi = fi.skip(begin).limit(length);

    // The set drops duplicate keys, so the array can be shorter than the page that was read and
    // does not keep query order.
    Set<String> keys = new HashSet<>();
    MongoCursor<Document> cursor = fi.iterator();
    while (cursor.hasNext()) {
      Document doc = cursor.next();
      keys.add(this.createKeyTile(doc));
    }
    return keys.toArray(new String[keys.size()]);
  }

  private String createKeyTile(Document doc) {
    // The first part is the rName field, and getGridExtentByTileKey and the split in getTilesPlan
    // read it as X.
    String key = doc.get(MongoTileSaver.rName) + "_"
        + doc.get(MongoTileSaver.cName) + "_"
        + doc.get(MongoTileSaver.lName);

    if (doc.get("flayers") != null) {
      key += "@";
      key += doc.get("flayers");
    }
    return key;
  }

  /**
   * 统计上一级网格在 mongodb 中的记录数
   *
   * @return 记录数
   */
  public Long getCount(int level) {
    Document data = new Document();
    // Counts the records of the level above the given one, with the conditions getCreateTiles
    // reads them by.
    data.put(MongoTileSaver.lName, level - 1);
    if(this.filterLevel!=null){
      data.put(MongoTileSaver.isLayout, 1);
      data.put("ffilterLevel", this.filterLevel);
    }else if(level - 1 == 2){
      data.put(MongoTileSaver.isLayout, 1);
    }
    return this.tileSaver.getMongoDao().count(data);
  }

  public int getLevel() {
    return this.level;
  }

  /**
   * Only begin is stored, as the next skip offset; end is not read.
   */
  public void setBatch(int begin, int end) {
    this.current = begin;
  }

  @Override
  public void release() {
  }

}
