package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;

import java.util.concurrent.ExecutorService;

public class UtfGridUpdateHandler extends VectorLayerCutHandler {

    long timestamp;

    public UtfGridUpdateHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    public UtfGridUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, long timestamp) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
    }

    public UtfGridUpdateHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, ITileErrorHandler errorHandler, long timestamp) {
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
        try {
            // On resume a tile already stored for this timestamp is skipped; looked up inside the
            // try, so a failed lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && saver.hasRecord(extent, timestamp)) {
                return;
            }
            this.cell.cut(extent, extraFilter, 0, -1);
        } catch (Throwable e) {
            // With an error handler, failures are handled per extent and the run goes on. Without
            // one, the throwable is kept and the error flag stops the remaining items.
            if (errorHandler != null) {
                errorHandler.handle(extent);
            } else {
                this.e = e;
                this.error = true;
            }
        } finally {
            // Runs on every path out of the try, including failures, so each item counts down
            // exactly once.
            this.count.countDown();
        }
    }
}
