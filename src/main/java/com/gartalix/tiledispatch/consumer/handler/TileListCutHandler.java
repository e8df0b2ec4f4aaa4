/*
 * Cuts each tile layout into a list of records, saves them unless the cell is a UtfGridCell, and
 * reports progress. handle passes the extent and extra filter to handleItem on the executor or
 * inline. Every call of handleItem counts the shared latch down once, on every path. When resuming
 * it skips tiles already stored. It reports 1 or 0 to the progress callback, depending on whether
 * the cut returned records. summarize forwards to the cell when the cell is a MapTileBuilderUnit.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.diagnose.Log4jUtil;
import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.UtfGridCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.gis.vector_cut.screenloction.cellv4.MapTileBuilderUnit;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.spatial.grid.extent.impl.GridExtentImpl;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对输入的的layout瓦片做切割，之后写入
 */
public class TileListCutHandler extends AbstractTileHandlerStream<TileLayout> {
   private static Logger logger = LoggerFactory.getLogger(TileListCutHandler.class);
   protected ITileCutterCell<GridExtent, List<Object[]>> cell;
   /**
    * Set from the cell's type at construction. When it is true, handleItem neither saves nor logs
    * the cut records.
    */
   private  boolean isUtfGridTask = false;
   protected ITileSaver saver;
   protected IDocumentEncoder<Object[]> encoder;

   /**
    * This constructor leaves cell, saver and encoder unset, and isUtfGridTask stays false.
    */
   public TileListCutHandler(final ExecutorService executor, final int bufferSize) {
      super(executor, bufferSize);
   }

   public TileListCutHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ITileSaver saver, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
      this.isUtfGridTask = this.cell instanceof UtfGridCell;
      this.saver = saver;
      this.encoder = encoder;
   }

   public TileListCutHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ITileSaver saver, final ITileErrorHandler errorHandler, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
      this.isUtfGridTask = this.cell instanceof UtfGridCell;
      this.saver = saver;
      this.errorHandler = errorHandler;
      this.encoder = encoder;
   }

   @Override
   public void init() {
      if (super.init) {
         return;
      }
      if (this.cell != null) {
         this.cell.init();
      }
      this.saver.init();
      super.init = true;
   }

   @Override
   public void flush() {
      //不需要做任何操作，切割逻辑一个瓦片一个瓦片处理，处理结束就写入磁盘
   }

   @Override
   public void handle(final TileLayout layout) {
      final GridExtent extent = layout.getExtent();
      final String extraFilter = layout.getExtraFilter();
      if (this.executor != null) {
         this.executor.execute(() -> handleItem(extent, extraFilter));
      } else {
         this.handleItem(extent, extraFilter);
      }
   }

   protected void handleItem(final GridExtent extent, final String extraFilter) {
      //如果处于续传状态，并且瓦片以及存在，或则该任务被取消，都不需要进行切割
      if (this.cancel) {
         // The latch is counted down here because these early returns come before the try whose
         // finally does it.
         this.count.countDown();
         return;
      }
      //如果任务抛出了异常
      if (this.error) {
         this.count.countDown();
         return;
      }
      // Options are built on each call, so concurrent tasks never share a filter.
      final TileCutOptions options = new TileCutOptions();
      options.setExtraSqlFilter(extraFilter);
      List<Object[]> data = null;
      try {
         // On resume a tile already stored is skipped; looked up inside the try, so a failed
         // lookup fails the tile like a failed cut and finally counts it down.
         if (this.resume && this.saver.hasRecord(extent)) {
            return;
         }
         // A null result skips saving, logging and progress, but finally still counts the latch
         // down.
         data = this.cell.cut(extent, options);
         //只在非UTFgrid类型的数据时才在这里处理存储
         if(!isUtfGridTask){
            if (null != data) {
               this.saver.save(data, this.encoder);
            }
            if (Log4jUtil.isDiagnoseEnable() && data != null && !data.isEmpty()) {
               //如果开启了诊断，那么就输出本次保存的切片数量
               // The first element of the first record must be a GridExtentImpl. The logged count
               // is the number of records saved, this tile and its sub-tiles.
               final GridExtentImpl tile = (GridExtentImpl) data.get(0)[0];
               logger.info(Log4jUtil.MARKER_DIAG, "写入瓦片: {} 及下级子瓦片共 {} 张", tile.getCodeXYL(), data.size());
            }
         }

         //成功处理一个瓦片，有数据时进度加1
         if (null != data && null != this.progressFunc) {
            // Example: a cut returning 5 records reports 1, an empty list reports 0, and null
            // reports nothing.
            final boolean hasData = !data.isEmpty();
            this.progressFunc.accept(hasData ? 1 : 0);
         }
      } catch (final Throwable e) {
         // With an error handler the extent is handed over and later tiles keep running. Without
         // one, the first failure is stored and stops every later tile.
         if (this.errorHandler != null) {
            this.errorHandler.handle(extent);
         } else {
            this.e = e;
            this.error = true;
         }
      } finally {
         this.count.countDown();
      }
   }

   @Override
   public void cancel() {
      this.cell.cancel();
      super.cancel();
   }

   public void summarize() {
      // Does nothing unless the cell is a MapTileBuilderUnit.
      if (this.cell instanceof MapTileBuilderUnit) {
         ((MapTileBuilderUnit) this.cell).summarize();
      }
   }
}
