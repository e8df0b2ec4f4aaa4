/*
 * Cuts vector tiles for queued tile layouts and stores each result through a tile saver. flush
 * replays the layouts in the inherited buffer through handle, which runs handleItem on the
 * executor, or inline when there is none. handleItem checks the shared cancel, error and resume
 * state, cuts the extent with the cell and saves the output. It counts down the shared counter
 * once per tile on every path. init must run first, since it prepares the cell and saver.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.TileCutterCell;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.producer.cell.TileLayout;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class VectorLayerCutHandler extends AbstractTileHandlerStream<TileLayout> {
    protected TileCutterCell cell;
    protected ITileSaver saver;

    /**
     * Leaves cell and saver null; they are protected and must be assigned before init, which calls
     * saver.init() without a null check.
     */
    public VectorLayerCutHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    public VectorLayerCutHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
    }

    public VectorLayerCutHandler(ExecutorService executor, int bufferSize, TileCutterCell cell, ITileSaver saver, ITileErrorHandler errorHandler) {
        super(executor, bufferSize);
        this.cell = cell;
        this.saver = saver;
        this.errorHandler = errorHandler;
    }


    @Override
    public void init() {
        if (init) {
            return;
        }
        if (cell != null) {
            cell.init();
        }
        saver.init();
        init = true;
    }

    @Override
    public void flush() {
        for (int i = 0; i < buffer.size(); i++) {
            TileLayout layout = buffer.get(i);
            // Only failures raised while dispatching reach this catch; with an executor, cut
            // errors happen later inside handleItem and are handled there.
            try {
                this.handle(layout);
            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.handle(layout.getExtent());
            }
        }
        super.flush();
    }

    @Override
    public void handle(TileLayout layout) {
        //开始切图
        GridExtent extent = layout.getExtent();
        String extraFilter = layout.getExtraFilter();
        if (executor != null) {
            executor.execute(() -> {
                this.handleItem(extent, extraFilter);
            });
        } else {
            //单线程处理
            this.handleItem(extent, extraFilter);
        }
    }


    protected void handleItem(GridExtent extent, String extraFilter) {
        //判断是否取消或者恢复机制下已有记录
        if (cancel) {
            //不需要处理
            count.countDown();
            return;
        }
        //判断是否有过失败需要直接中断
        if (error) {
            count.countDown();
            return;
        }
        List<Object> data = null;
        try {
            // On resume a tile already stored is skipped; looked up inside the try, so a failed
            // lookup fails the tile like a failed cut and finally counts it down.
            if (resume && saver.hasRecord(extent)) {
                return;
            }
            data = cell.cut(extent, extraFilter, 0, -1);
            saver.save(data);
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

    @Override
    public void cancel() {
        // Stops the cell's current cutting before the inherited cancellation runs.
        cell.cancel();
        super.cancel();
    }
}
