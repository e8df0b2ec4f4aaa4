/*
 * Cuts each tile extent into lists keyed by layer type. The layer list is stored through saver and
 * encoder, and the label list through a second saver and encoder. handle reads the extent and
 * filter from the layout, then runs handleItem on the executor, or inline when there is none.
 * Every path through handleItem counts the shared latch down once, so setCount must be called
 * before tiles arrive. A failure goes either to the error handler for that extent or into e and
 * error, which makes later tiles skip.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.enums.LAYER_TYPE;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * 将矢量数据切割，前端显示标签作为单独的瓦片保存
 */
public class TileListCutLabelHandler extends TileListCutHandler {
    /**
     * Declared with the map-typed result so cut gives the layer and label lists without a cast; it
     * hides the inherited cell, and the full constructors set both.
     */
    protected ITileCutterCell<GridExtent, Map<LAYER_TYPE, List<Object[]>>> cell;   //瓦片裁切器
    protected ITileSaver labelSaver;    //标签瓦片保存器
    protected IDocumentEncoder labelEncoder; //标签瓦片编码解析器

    /**
     * Leaves cell, labelSaver and labelEncoder null, so they must be assigned before init or
     * handle.
     */
    public TileListCutLabelHandler(ExecutorService executor, int bufferSize) {
        super(executor, bufferSize);
    }

    /**
     * Passes the same cell to super so inherited code and this class cut with one object.
     */
    public TileListCutLabelHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, ITileSaver labelSaver, IDocumentEncoder encoder, IDocumentEncoder labelEncoder) {
        super(executor, bufferSize, cell, saver, encoder);
        this.cell = cell;
        this.labelSaver = labelSaver;
        this.labelEncoder = labelEncoder;
    }

    public TileListCutLabelHandler(ExecutorService executor, int bufferSize, ITileCutterCell cell, ITileSaver saver, ITileSaver labelSaver, ITileErrorHandler errorHandler, IDocumentEncoder encoder, IDocumentEncoder labelEncoder) {
        super(executor, bufferSize, cell, saver, errorHandler, encoder);
        this.cell = cell;
        this.labelSaver = labelSaver;
        this.labelEncoder = labelEncoder;
    }

    @Override
    public void init() {
        // Repeat calls return here, so the cell and the savers are initialized at most once per
        // handler.
        if (init) return;
        // Only cell is null-checked here; saver and labelSaver are called directly.
        if (cell != null) this.cell.init();
        saver.init();
        labelSaver.init();
        init = true;
    }

    /**
     * Overridden to do nothing, so any inherited flush behaviour is not run for this handler.
     */
    @Override
    public void flush() {
    }

    @Override
    public void handle(TileLayout layout) {
        // Both values are read on the calling thread, so the task captures them rather than the
        // layout.
        GridExtent extent = layout.getExtent();
        String extraFilter = layout.getExtraFilter();
        if (executor != null) {
            // Runs asynchronously; callers learn completion only from the latch reaching zero.
            executor.execute(() -> handleItem(extent, extraFilter));
        } else {
            handleItem(extent, extraFilter);
        }
    }

    @Override
    protected void handleItem(GridExtent extent, String extraFilter) {
        // Skipped tiles still count down, or a thread waiting on the latch would never be
        // released.
        if (this.cancel) {
            count.countDown();
            return;
        }
        // Set by an earlier failed tile when no error handler exists, so one failure stops all
        // remaining tiles.
        if (error) {
            count.countDown();
            return;
        }
        TileCutOptions options = new TileCutOptions();
        options.setExtraSqlFilter(extraFilter);
        Map<LAYER_TYPE, List<Object[]>> data = null;
        try {
            // On resume a tile already stored is skipped; looked up inside the try, so a failed
            // lookup fails the tile like a failed cut and finally counts it down.
            if (this.resume && this.saver.hasRecord(extent)) {
                return;
            }
            data = cell.cut(extent, options);
            // An empty cut still hands null to both savers, so each saver sees one call per tile.
            if (data == null) {
                saver.save(null, encoder);
                labelSaver.save(null, labelEncoder);
            } else {
                // A key missing from the map reaches the saver as null.
                saver.save(data.get(LAYER_TYPE.layer), encoder);
                labelSaver.save(data.get(LAYER_TYPE.label), labelEncoder);
            }
            //调用进度回调
            if (null != data && data.containsKey(LAYER_TYPE.layer) && null != this.progressFunc) {
                boolean hasData = null != data && !data.get(LAYER_TYPE.layer).isEmpty();
                this.progressFunc.accept(hasData ? 1 : 0);
            }
        } catch (Throwable e) {
            // With a handler the failing extent is passed on and error stays false, so the other
            // tiles go on.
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
        // The cell is cancelled before the flag is set, so a cut in progress can stop as well as
        // later tiles.
        this.cell.cancel();
        super.cancel();
    }

}
