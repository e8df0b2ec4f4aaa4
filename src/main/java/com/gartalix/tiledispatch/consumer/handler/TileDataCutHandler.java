/*
 * Cuts attribute data for one tile layout at a time and saves that single result through the saver
 * with the encoder. handle runs handleItem on the executor or inline. Each handleItem call counts
 * the shared latch down once, either in the early returns for cancel or error or in finally. In
 * resume mode, tiles the saver already holds are skipped. init initialises the cell, if one is
 * set, and the saver.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.concurrent.ExecutorService;

/**
 * 属性瓦片切割处理器
 */
public class TileDataCutHandler extends AbstractTileHandlerStream<TileLayout> {

   protected ITileCutterCell<GridExtent, Object[]> cell;
   protected ITileSaver saver;
   protected IDocumentEncoder encoder;

   /**
    * This constructor leaves cell, saver and encoder unset.
    */
   public TileDataCutHandler(final ExecutorService executor, final int bufferSize) {
      super(executor, bufferSize);
   }

   public TileDataCutHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell<GridExtent, Object[]> cell, final ITileSaver saver, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
      this.saver = saver;
      this.encoder = encoder;
   }

   public TileDataCutHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell<GridExtent, Object[]> cell, final ITileSaver saver, final ITileErrorHandler errorHandler, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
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
      if (this.executor != null) {
         this.executor.execute(() -> handleItem(layout));
      } else {
         this.handleItem(layout);
      }
   }

   protected void handleItem(final TileLayout layout) {
      //如果任务被取消
      if (this.cancel) {
         // The latch is counted down before returning because these checks come before the try
         // whose finally does it.
         this.count.countDown();
         return;
      }
      //如果任务抛出了异常
      if (this.error) {
         this.count.countDown();
         return;
      }
      try {
         // On resume a tile already stored is skipped; looked up inside the try, so a failed
         // lookup fails the tile like a failed cut and finally counts it down.
         if (this.resume && this.saver.hasRecord(layout.getExtent())) {
            return;
         }
         // The cut runs with null options, and its single record is passed with the encoder to
         // saveItem.
         this.saver.saveItem(this.cell.cut(layout.getExtent(), null), this.encoder);
      } catch (final Throwable e) {
         // With an error handler the layout is handed over, and the return still passes through
         // finally, so the latch decreases. Without one, the first failure sets the error flag,
         // which stops every later item.
         if (this.errorHandler != null) {
            this.errorHandler.handle(layout);
            return;
         }
         this.e = e;
         this.error = true;
      } finally {
         this.count.countDown();
      }
   }

   @Override
   public void cancel() {
      this.cell.cancel();
      super.cancel();
   }
}
