/*
 * Lists the tiles of one level whose layout records are stored in MongoDB and turns each record
 * into a TileLayout. init caches the record count and opens a cursor once; after that, hasNext and
 * next step through the cursor, and release closes it.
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

public class UtfgridMongoDataScroll<T> extends TileLayoutScroll {

	protected Logger logger = LoggerFactory.getLogger(UtfgridMongoDataScroll.class);
    private MongoCursor iterator ;
	
	public UtfgridMongoDataScroll(int level, IGridSystem grid, MongoTileSaver tileSaver, Integer filterLevel, boolean logQueries) {
		super(level, grid, tileSaver, filterLevel, logQueries);
	}
	
    @Override
    public void init() {
        if (this.init)
            return;

        	this.count =this.getCount(this.level);
    		this.iterator = this.getIterator(this.level);
            this.init = true;
    }
    @Override
    public Long getCount() {
        return this.count;
    }


	@Override
	public TileLayout next() {
		// getKey must return two integers joined by "_", and the level is appended to it. For
		// example, key "12_7" at level 5 becomes "12_7_5" and is resolved as getGridExtent(5, 12,
		// 7).
		String tileKeyStr = this.getKey((Document) this.iterator.next());
		String tile = tileKeyStr + "_" + this.level;
		return getGridExtentByTileKey(tile);
	}

	@Override
	public synchronized boolean hasNext() {
		return iterator.hasNext();
	}
	
	private TileLayout getGridExtentByTileKey(String tileKey) {
		String[] key = tileKey.split("_");
		GridExtent gridExtent = grid.getGridExtent(Integer.parseInt(key[2]),Integer.parseInt(key[0]),Integer.parseInt(key[1]));
		return new TileLayout(gridExtent, null);
	}
	/**
	 * Matches records at this level that are flagged isLayout = 1, and fetches only the lName,
	 * rName and cName fields.
	 */
	public MongoCursor getIterator(int level) {
		Document data = new Document();
		data.put(MongoTileSaver.lName, level);
		data.put(MongoTileSaver.isLayout, 1);
		Document fields = new Document();
		fields.put(MongoTileSaver.lName, 1);
		fields.put(MongoTileSaver.rName, 1);
		fields.put(MongoTileSaver.cName, 1);
		FindIterable<Document> fi = this.tileSaver.getMongoDao().findCollection(data, fields);
		return fi.iterator();		
	}
	
	@Override
	public Long getCount(int level) {
		Document data = new Document();
		data.put(MongoTileSaver.lName, level);
		data.put(MongoTileSaver.isLayout, 1);
		return this.tileSaver.getMongoDao().count(data);
	}
	@Override
	public void release() {
		super.release();
		// Any exception from closing the cursor is swallowed, so a failed close does not escape
		// release.
		try {
			if (null != this.iterator) {
				this.iterator.close();
			}
		} catch (Exception e) {

		}
	}
}
