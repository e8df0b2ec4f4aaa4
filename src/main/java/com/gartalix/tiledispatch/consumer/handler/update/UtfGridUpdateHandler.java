package com.gartalix.tiledispatch.consumer.handler.update;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;

import java.util.concurrent.ExecutorService;

/**
 * Each tile only runs cell.cut. The saver is queried only for resume, with timestamp.
 */
public class UtfGridUpdateHandler extends AbstractUpdateHandler {
    long timestamp;
    public UtfGridUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp,
                                boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        if (this.cancel) {
            count.countDown();
            return;
        }
        if (error) {
            count.countDown();
            return;
        }
        //裁切数据
        try {
            // Resume looks for a record at this timestamp, so a tile saved for another timestamp is
            // cut again. Looked up inside the try, so a failed lookup fails the tile like a failed
            // cut and finally counts it down.
            if (this.resume && this.saver.hasRecord(extent, timestamp)) {
                return;
            }
            cell.cut(extent, new TileCutOptions(extraFilter));
        } catch (Throwable e) {
            // With an error handler, later tiles go on. Otherwise the first throwable is kept and
            // error stops the rest.
            if (errorHandler != null) {
                errorHandler.handle(extent);
            } else {
                this.e = e;
                error = true;
            }
        } finally {
            count.countDown();
        }
    }
}
