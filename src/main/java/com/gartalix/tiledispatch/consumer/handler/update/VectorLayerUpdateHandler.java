package com.gartalix.tiledispatch.consumer.handler.update;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class VectorLayerUpdateHandler extends AbstractUpdateHandler {
    long timestamp;
    /**
     * Encoder for the Object[] rows returned by the cut.
     */
    IDocumentEncoder<Object[]> encoder;

    public VectorLayerUpdateHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, long timestamp, IDocumentEncoder encoder, boolean removeOldTile) {
        super(executor, bufferSize, removeOldTile);
        this.cell = cell;
        this.saver = saver;
        this.timestamp = timestamp;
        this.encoder = encoder;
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
        List<Object[]> data = null;
        try {
            // On resume a tile already stored for this timestamp is skipped; looked up inside the
            // try, so a failed lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && this.saver.hasRecord(extent, timestamp)) {
                return;
            }
            // No extra filter is passed, so the cut covers the whole tile.
            data = cell.cut(extent, new TileCutOptions());
            // Old tiles are removed or end-dated before the new rows are saved, so that step acts
            // on the previous data and not on rows just written.
            if (removeOldTile) {
                removeOldTile(extent);
            } else {
                updateOldTileEndTime(extent, data, timestamp);
            }
            saver.updateEndTimeAndSave(data, timestamp, encoder);
        } catch (Throwable e) {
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
