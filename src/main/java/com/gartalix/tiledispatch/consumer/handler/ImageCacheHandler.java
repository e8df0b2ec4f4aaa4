/*
 * Cuts image tiles one grid extent at a time. It first asks the saver whether a tile already
 * exists and, depending on cover, skips it or removes it before recutting. handle reads the extent
 * and extra filter from the layout and runs handleItem on the executor or inline. Each call of
 * handleItem counts the shared latch down exactly once, whether the tile is cut, skipped or fails,
 * or is dropped after a cancel or error. A latch set to the number of layouts handled therefore
 * reaches zero once all have run. flush does nothing.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.cell.ImgCacheCell;
import com.gartalix.tiledispatch.producer.cell.TileLayout;
import com.gartalix.gis.vector_cut.screenloction.cell.options.TileCutOptions;
import com.gartalix.spatial.grid.extent.GridExtent;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ImageCacheTileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 影像切割处理器
 */
public class ImageCacheHandler extends AbstractTileHandlerStream<TileLayout> {
   private static Logger logger = LoggerFactory.getLogger(ImageCacheHandler.class);
   protected ITileCutterCell<GridExtent, List<Object[]>> cell;
   protected ImageCacheTileSaver saver;
   protected IDocumentEncoder<Object[]> encoder;
   /**
    * Counts tiles skipped because they already exist and cover is false; only handleItem
    * increments it.
    */
   private final AtomicLong nSkipped = new AtomicLong(0L);
   /**
    * Decides what happens to an existing tile: false skips it, true removes it and cuts it again.
    */
   Boolean cover;

   /**
    * This constructor leaves cell, saver, encoder and cover unset.
    */
   public ImageCacheHandler(final ExecutorService executor, final int bufferSize) {
      super(executor, bufferSize);
   }

   public ImageCacheHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ImageCacheTileSaver saver, final IDocumentEncoder encoder, final Boolean cover) {
      super(executor, bufferSize);
      this.cell = cell;
      this.saver = saver;
      this.encoder = encoder;
      this.cover = cover;
   }

   public ImageCacheHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ImageCacheTileSaver saver, final ITileErrorHandler errorHandler, final IDocumentEncoder encoder, final Boolean cover) {
      super(executor, bufferSize);
      this.cell = cell;
      this.saver = saver;
      this.errorHandler = errorHandler;
      this.encoder = encoder;
      this.cover = cover;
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
      // The extent and filter are read on the calling thread before submission, so the task
      // captures only these two values.
      final GridExtent extent = layout.getExtent();
      final String extraFilter = layout.getExtraFilter();
      if (this.executor != null) {
         this.executor.execute(() -> handleItem(extent, extraFilter));
      } else {
         this.handleItem(extent, extraFilter);
      }
   }

   protected void handleItem(final GridExtent extent, final String extraFilter) {
      //如果取消了，或者任务抛出了异常
      if (this.error || this.cancel) {
         this.count.countDown();
         return;
      }
      try {
         //如果瓦片已存在
         if (this.saver.hasRecord(extent, (ImgCacheCell) this.cell)) {
            //如果不覆盖，跳过这个瓦片（计数在finally中递减）
            if (!this.cover) {
               this.nSkipped.incrementAndGet();
               return;
            } else {
               //如果覆盖，先删除已有瓦片再重新切割
               this.saver.remove(extent, (ImgCacheCell) this.cell);
            }
         }
         // The layout's extra filter becomes the SQL filter option for the cut, and the cut's
         // return value is discarded here.
         final TileCutOptions options = new TileCutOptions();
         options.setExtraSqlFilter(extraFilter);
         this.cell.cut(extent, options);

      } catch (final Throwable e) {
         // With an error handler the extent is handed over and the error flag stays clear. In
         // either case the failure is logged.
         if (this.errorHandler != null) {
            this.errorHandler.handle(extent);
         } else {
            this.e = e;
            this.error = true;
         }
         logger.error("ImageCacheHandler error", e);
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
