/*
 * Rolls stored tiles back instead of cutting: for each extent the saver is asked to remove and
 * update end times using timestamp and nextTime. Cancel, error and latch handling follow the same
 * pattern as the cutting handlers.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;

import java.util.concurrent.ExecutorService;

public class UpdateRollbackHandler extends TileListCutHandler {
    Long timestamp;
    Long nextTime;

    /**
     * timestamp arrives as a primitive and is boxed; nextTime stays a Long and can be null.
     */
    public UpdateRollbackHandler(ExecutorService executor, int bufferSize, ITileSaver saver, long timestamp, Long nextTime) {
        super(executor, bufferSize);
        this.saver = saver;
        this.timestamp = timestamp;
        this.nextTime = nextTime;
    }

    public UpdateRollbackHandler(ExecutorService executor, int bufferSize, ITileSaver saver, ITileErrorHandler errorHandler, Long timestamp, Long nextTime) {
        super(executor, bufferSize);
        this.saver = saver;
        this.errorHandler = errorHandler;
        this.timestamp = timestamp;
        this.nextTime = nextTime;
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        if (cancel) {
            count.countDown();
            return;
        }
        if (error) {
            count.countDown();
            return;
        }
        try {
            // All removal and end-time work is done by the saver; this class only supplies the two
            // times.
            saver.removeAndUpdateEndTime(extent, timestamp, nextTime);
        } catch (Throwable e) {
            // With an error handler each failed extent is reported and processing continues;
            // without one the first failure stops the rest.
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
