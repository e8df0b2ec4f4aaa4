/*
 * Produces the tiles of one level by reading the tiles of the level above from MongoDB page by
 * page and splitting each into its four children. At the grid's begin level, if the first page
 * above is empty, the level's own tiles are read instead. Keys of the form "x_y_level", optionally
 * followed by "@" and a layer filter, wait in a queue. hasNext loads the next page when the queue
 * runs dry, and next turns each key into a TileLayout carrying the suffix as its layers. With a
 * filter level set, queries match only frame documents (isLayout 1) of that ffilterLevel.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.gartalix.commons.conf.GlobalTileSettings;
import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bson.Document;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileLayoutScroll implements ITileScroll {

    protected Logger logger = LoggerFactory.getLogger(TileLayoutScroll.class);
    public boolean init = false;
    protected IGridSystem grid;
    /**
     * Page length; init replaces it with GlobalTileSettings.MG_SCROLL_PAGESIZE when that is above
     * 10.
     */
    protected int pageSize = 1000000;
    /**
     * Number of parent documents read so far, used as the skip offset of the next page.
     */
    protected int current = 0;
    protected int level;
    protected MongoTileSaver tileSaver;
    protected ConcurrentLinkedQueue<String> tileKey = new ConcurrentLinkedQueue<>();
    /**
     * Documents counted by init: parents at the level above, or the level's own tiles at the begin
     * level.
     */
    protected long count = 0;
    protected boolean isOver = false; // 数据是否完
    protected boolean logQueries = true;
    protected Integer filterLevel;//扩展过滤参数

    public TileLayoutScroll(int level, IGridSystem grid, MongoTileSaver tileSaver, Integer filterLevel, boolean logQueries) {
        this.grid = grid;
        this.tileSaver = tileSaver;
        this.level = level;
        this.logQueries = logQueries;
        this.filterLevel = filterLevel;
    }

    /**
     * An empty queue triggers one page load; a load that adds nothing ends the scroll for good.
     */
    @Override
    public synchronized boolean hasNext() {
        if (isOver) {
            return false;
        } else {
            if (!tileKey.isEmpty()) {
                return true;
            } else {
                this.getTilesPlan(logQueries);
                if (tileKey.isEmpty()) {
                    isOver = true;
                    return false;
                }
                return true;
            }

        }
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        //如果当前是顶层，按下一级统计
        if (this.level == this.grid.getBeginLevel()) {
            this.count = this.getCount(this.level + 1);
        } else {
            this.count = this.getCount(this.level);
        }

        init = true;
        if (GlobalTileSettings.MG_SCROLL_PAGESIZE > 10) {
            this.pageSize = GlobalTileSettings.MG_SCROLL_PAGESIZE;
        }
    }

    @Override
    public Long getCount() {
        if (this.level == this.grid.getBeginLevel()) {
            return this.count;
        }
        // Each parent splits into four children, so 250 parents estimate 1000 tiles; deduplication
        // can make the real number smaller.
        return this.count * 4;
    }

    @Override
    public TileLayout next() {
        String tile = tileKey.poll();
        if (tile == null)
            return null;
        // With the queue drained, the scroll ends here only if no parent page was ever read;
        // otherwise hasNext tries the next page. At the begin level's fallback current stays 0, so
        // the scroll ends after that one page of its own tiles.
        if (this.tileKey.isEmpty()) {
            boolean hasNextBatch = this.current > 0;
            this.isOver = !hasNextBatch;
        }
        return getGridExtentByTileKey(tile);
    }

    private void getTilesPlan(boolean logQueries) {
        if (logQueries) {
            this.logger.info("查询上级瓦片框架：{}级, 分页（{} ~ {}）", level - 1, current, current + pageSize);
        }
        List<String> parentTileKeys = this.getCreateTiles(level - 1, current, pageSize);
        int fetchedCount = parentTileKeys.size();
        if (fetchedCount > 0) {
            // The offset advances by what was actually returned, so the next skip starts right
            // after the last document read.
            this.current += fetchedCount;
            logger.info("分页查询获得上级瓦片个数： {}", fetchedCount);
            if (Log4jUtil.isDiagnoseEnable()) {
                logger.info("{} 级当前批次待处理瓦片个数约为: {}", this.level, fetchedCount * 4);
                if (current > fetchedCount && current < pageSize)
                    logger.warn("【性能警告】分页查询瓦片框架慢，建议优化mongodb数据库服务器性能。{}", this.tileSaver.getUri());
            }
        } else {
            this.logger.info("分页加载完成");
        }

        //初次查询，上级无数据时直接取当前级别的瓦片
        if (parentTileKeys.size() == 0 && current == 0 && level == this.grid.getBeginLevel()) {
            parentTileKeys = this.getCreateTiles(level, current, this.pageSize);
            for (String parentKey : parentTileKeys) {
                this.tileKey.offer(parentKey);
            }
            return;
        }

        if (parentTileKeys.size() == 0) {
            return;
        }

        // Duplicate parent keys within one page are split once; child order across parents follows
        // the set. Duplicates across pages are not removed. A parent found both as a frame with a
        // layer suffix and as a stored tile without one is split once, by its frame.
        Set<String> keys = new HashSet<>(parentTileKeys);
        parentTileKeys.stream().filter(k -> k.contains("@")).forEach(k -> keys.remove(k.substring(0, k.indexOf("@"))));
        for (String parentKey : keys) {
            //拆分出瓦片key与"@"后的图层后缀
            String surplus = "";
            String tileKeyStr = parentKey;
            // The suffix keeps its "@", so it lands after the child level: parent "3_5_6@L1" at
            // level 7 gives "6_10_7@L1", "7_10_7@L1", "6_11_7@L1" and "7_11_7@L1".
            if (parentKey.contains("@")) {
                int index = parentKey.indexOf("@");
                surplus = parentKey.substring(index);
                tileKeyStr = parentKey.substring(0, index);
            }
            // Only x and y of the parent are read; the children always get this.level.
            String[] previousTileKeys = tileKeyStr.split("_");
            if (Log4jUtil.isDiagnoseEnable() && parentTileKeys.size() < 10) {
                logger.info("根据上级网格{}，分裂出4个瓦片", tileKeyStr);
            }
            int previousX = Integer.parseInt(previousTileKeys[0]);
            int previousY = Integer.parseInt(previousTileKeys[1]);


            this.tileKey.offer(previousX * 2 + "_" + previousY * 2 + "_" + level + surplus);
            this.tileKey.offer(((previousX * 2) + 1) + "_" + previousY * 2 + "_" + level + surplus);
            this.tileKey.offer(previousX * 2 + "_" + ((previousY * 2) + 1) + "_" + level + surplus);
            this.tileKey.offer(((previousX * 2) + 1) + "_" + ((previousY * 2) + 1) + "_" + level + surplus);
        }
    }

    /**
     * 根据tileKey获取对应的GridExtent
     */
    private TileLayout getGridExtentByTileKey(String tileKey) {
        //增加多图层过滤扩展
        String[] levelAndLayers = tileKey.split("@");
        // Example: "6_10_7@L1" gives x 6, y 10, level 7 and layers "L1"; with no "@", layers stays
        // null.
        String[] key = levelAndLayers[0].split("_");
        GridExtent gridExtent = this.grid.getGridExtent(Integer.parseInt(key[2]), Integer.parseInt(key[0]), Integer.parseInt(key[1]));
        String layers = null;
        if (levelAndLayers.length > 1) {
            layers = levelAndLayers[1];
        }
        return new TileLayout(gridExtent, layers);
    }

    public List<String> getCreateTiles(int level, int begin, int length) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level);
        // Without a filter level every document at the level matches, frame or not; with one, only
        // frame documents written for that filter level match.
        if (this.filterLevel != null) {
            data.put(MongoTileSaver.isLayout, 1);
            data.put("ffilterLevel", this.filterLevel);
        }


        Document fields = new Document();
        fields.put(MongoTileSaver.lName, 1);
        fields.put(MongoTileSaver.rName, 1);
        fields.put(MongoTileSaver.cName, 1);
        fields.put("flayers", 1);

        FindIterable<Document> fi = this.tileSaver.getMongoDao().findCollection(data, fields);
        // skip is the number of parent documents already read, so each call returns the following
        // page.
        fi = fi.skip(begin).limit(length);
        List<String> keyList = new ArrayList<>();
        for (MongoCursor<Document> cursor = fi.iterator(); cursor.hasNext(); ) {
            Document doc = cursor.next();
            keyList.add(getKey(doc));
        }

        return keyList;
    }

    @NotNull
    static String getKey(Document doc) {
        String key = doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName) + "_" + doc.get
                (MongoTileSaver.lName);
        if (doc.get("flayers") != null) {
            key += "@";
            key += doc.get("flayers");
        }
        return key;
    }

    private String createKey(Document doc) {
        String extentKey = doc.get(MongoTileSaver.rName) + "_" + doc.get(MongoTileSaver.cName) + "_" + doc.get(MongoTileSaver.lName);
        return extentKey;
    }

    /**
     * Counts documents at level - 1, the parents of the given level, under the same filter as
     * getCreateTiles.
     */
    public Long getCount(int level) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level - 1);
        if (this.filterLevel != null) {
            data.put(MongoTileSaver.isLayout, 1);
            data.put("ffilterLevel", this.filterLevel);
        }
        long tileCount = this.tileSaver.getMongoDao().count(data);
        this.logger.info("查询mongo中{}级的瓦片总数为：{} {}", level - 1, tileCount, filterLevel != null ? "。框架过滤级别：" + filterLevel : "");
        return tileCount;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    @Override
    public void release() {

    }

    /**
     * Moves the skip offset so the next page loaded starts at document begin.
     */
    public void setBatch(int begin, int end) {
        this.current = begin;
    }

}
