/*
 * Streams the frame documents (isLayout 1) of one level from MongoDB through a single cursor and
 * turns each into a TileLayout with no layer filter, instead of splitting parent tiles as
 * TileLayoutScroll does. init must run before hasNext, next or getCount, since none of them calls
 * it and the cursor is null until then. The cursor has no timeout, so release must be called to
 * close it.
 */
package com.gartalix.tiledispatch.consumer.scroll;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.MongoTileSaver;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按级别游标读取mongo中的瓦片框架
 */
public class ImageCacheMongoDataScroll<T> extends TileLayoutScroll {

    protected Logger logger = LoggerFactory.getLogger(ImageCacheMongoDataScroll.class);
    private MongoCursor iterator;

    public ImageCacheMongoDataScroll(int level, IGridSystem grid, MongoTileSaver tileSaver, Integer filterLevel, boolean logQueries) {
        super(level, grid, tileSaver, filterLevel, logQueries);
    }

    @Override
    public void init() {
        if (init) {
            return;
        }
        // Uses this class's getCount(int), which counts documents at the level itself, not at the
        // level above.
        count = this.getCount(level);
        iterator = getIterator(level);
        init = true;
    }

    @Override
    public Long getCount() {
        return count;
    }

    @Override
    public TileLayout next() {
        // The projection drops flayers, so getKey yields "x_y_level"; appending the level again
        // gives for example "3_5_7_7", whose fourth part is never read.
        String tileKeyStr = createKeyTile((Document) iterator.next());
        String tile = tileKeyStr + "_" + this.level;
        return getGridExtentByTileKey(tile);
    }

    @Override
    public synchronized boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public void release() {
        try {
            if (null != this.iterator) {
                this.iterator.close();
            }
        } catch (Exception ignored) {
        }
    }

    private TileLayout getGridExtentByTileKey(String tileKey) {
        String[] key = tileKey.split("_");
        GridExtent gridExtent = grid.getExtent(Integer.valueOf(key[2]), Integer.valueOf(key[0]), Integer.valueOf(key[1]));
        return new TileLayout(gridExtent, null);
    }

    private String createKeyTile(Document doc) {
        return getKey(doc);
    }


    public MongoCursor getIterator(int level) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level);
        data.put(MongoTileSaver.isLayout, 1);
        Document fields = new Document();
        fields.put(MongoTileSaver.lName, 1);
        fields.put(MongoTileSaver.rName, 1);
        fields.put(MongoTileSaver.cName, 1);
        FindIterable<Document> fi = tileSaver.getMongoDao().findCollection(data, fields);
        fi.noCursorTimeout(true);
        // Fetches 100 documents per round trip.
        fi.batchSize(100);
        return fi.iterator();
    }

    @Override
    public Long getCount(int level) {
        Document data = new Document();
        data.put(MongoTileSaver.lName, level);
        data.put(MongoTileSaver.isLayout, 1);
        return tileSaver.getMongoDao().count(data);
    }
}
