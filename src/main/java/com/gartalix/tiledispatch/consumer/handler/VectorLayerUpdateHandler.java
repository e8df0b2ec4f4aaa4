package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class VectorLayerUpdateHandler extends VectorLayerCutHandler {

    long timestamp;

    public VectorLayerUpdateHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    public VectorLayerUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, long timestamp) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
    }

    public VectorLayerUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, ITileErrorHandler errorHandler, long timestamp) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.errorHandler = errorHandler;
        this.timestamp = timestamp;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        // Skip when cancelled. The latch is still counted down so waiters are not left blocked.
        if (this.cancel) {
            this.count.countDown();     
            return;
        }
        // After a failure with no error handler, later items are skipped but still counted down.
        if (this.error) {
            this.count.countDown();
            return;
        }
        List<Object> data = null;
        try {
            // On resume a tile already stored for this timestamp is skipped; looked up inside the
            // try, so a failed lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && saver.hasRecord(extent, timestamp)) {
                return;
            }
            // The cut always gets a null filter here, whatever extraFilter holds.
            data = this.cell.cut(extent, null, 0, -1);

            // Saves under the same timestamp that hasRecord checks on resume, so a resumed run
            // skips these extents.
            this.saver.updateEndTimeAndSave(data, timestamp);
        } catch (Throwable e) {
            // With an error handler the failure stays with this extent. Otherwise the kept
            // throwable and error flag stop the remaining items.
            if (errorHandler != null) {
                errorHandler.handle(extent);
            } else {
                this.e = e;
                this.error = true;
            }
        } finally {
            this.count.countDown();
        }
    }
}
