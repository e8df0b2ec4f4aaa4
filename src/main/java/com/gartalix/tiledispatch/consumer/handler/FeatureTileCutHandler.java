/*
 * Cuts feature records into tile records in batches and pushes each result into a data buffer,
 * which writes them out when save is called. handle collects features in the inherited buffer.
 * Once the buffer holds BUFFER_SIZE items, handle cuts the batch either on the executor, from a
 * copied list, or inline. flush cuts whatever is left over. init must initialise the cell and tile
 * buffer before use. A failure either goes to the error handler or stops later items through the
 * error flag.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.spatial.grid.IGridSystem;
import com.gartalix.tiledispatch.consumer.buffer.IDataBuffer;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.task.TileDispatchTaskManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 要素瓦片预热处理器
 *
 */
public class FeatureTileCutHandler extends AbstractTileHandlerStream<Object[]> {
   Logger logger = LoggerFactory.getLogger(FeatureTileCutHandler.class);
   protected ITileCutterCell<Object[], List<Object[]>> cell;
   protected IGridSystem grid;
   protected IDataBuffer tileBuffer;

   /**
    * handle compares the buffer against this constant, not against the bufferSize given to the
    * constructor.
    */
   public static final int BUFFER_SIZE = 30;

   /**
    * The saver argument is not stored; cut output goes only to dataBuffer.
    */
   public FeatureTileCutHandler(final ExecutorService executor, final int bufferSize, final IGridSystem grid, final ITileCutterCell cell, final ITileSaver saver, final IDataBuffer<Object[]> dataBuffer) {
      super(executor, bufferSize);
      this.grid = grid;
      this.cell = cell;
      this.tileBuffer = dataBuffer;
   }

   public FeatureTileCutHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ITileSaver saver, final IGridSystem grid, final ITileErrorHandler errorHandler, final IDataBuffer<Object[]> dataBuffer) {
      super(executor, bufferSize);
      this.grid = grid;
      this.cell = cell;
      this.tileBuffer = dataBuffer;
      this.errorHandler = errorHandler;
   }

   @Override
   public void init() {
      if (super.init) {
         return;
      }
      if (this.cell != null) {
         this.cell.init();
      }
      this.tileBuffer.init();
      super.init = true;
   }

   @Override
   public void flush() {
      // Leftover features are cut on the caller's thread even when an executor exists. For
      // example, after 37 pushes one batch of 30 has been submitted, and the last 7 are cut here
      // synchronously.
      if (!this.buffer.isEmpty()) {
         final int size = this.buffer.size();
         for (int i = 0; i < size; i++) {
            this.handleItem(this.buffer.get(i));
         }
         this.buffer.clear();
      }
   }

   @Override
   public void handle(final Object[] feature) {
      this.buffer.add(feature);
      // Example: the 30th feature triggers processing, while features 1 to 29 only accumulate.
      if (this.buffer.size() < BUFFER_SIZE) {
         return;
      }

      final int size = this.buffer.size();
      if (this.executor != null) {
         // A shut-down executor is replaced by a new one from the task manager so batches can
         // still be submitted, and the replacement stays in the field for later batches.
         if (this.executor.isShutdown()) {
            this.executor = TileDispatchTaskManager.getInstance().getNewExecutor();
         }
         // The batch is copied and the shared buffer cleared before submission, so the task works
         // on its own list while the caller keeps filling the buffer.
         final List<Object[]> batch = new ArrayList<>(size);
         batch.addAll(this.buffer);
         this.buffer.clear();
         this.executor.execute(() -> {
            for (int i = 0; i < size; i++) {
               handleItem(batch.get(i));
            }
         });
      } else {
         for (int i = 0; i < size; i++) {
            this.handleItem(this.buffer.get(i));
         }
         this.buffer.clear();
      }
   }

   protected void handleItem(final Object[] item) {
      //如果取消了
      if (this.cancel) {
         return;
      }
      if (this.error) {
         return;
      }

      try {
         // Each cut result goes straight into the tile buffer; nothing is written out until save
         // flushes it.
         this.tileBuffer.push(this.cell.cut(item, null));
      } catch (final Throwable e) {
         if (this.errorHandler != null) {
            this.errorHandler.handle(item);
         } else {
            // The log line joins every element of the item except the last, separated by commas.
            logger.error("要素瓦片预热错误：" + StringUtils.join(ArrayUtils.subarray(item, 0, item.length - 1), ","), e);
            this.e = e;
            this.error = true;
         }
      }
   }

   /**
    * A flush failure is recorded in the same error fields as a cutting failure instead of being
    * thrown.
    */
   @Override
   public void save() {
      try {
         this.tileBuffer.flush();
      } catch (final Exception e) {
         this.e = e;
         this.error = true;
      }
   }

   @Override
   public void awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
      super.awaitTermination(timeout, unit);
   }

   @Override
   public void cancel() {
      // The cell is cancelled before the base class's own cancel runs.
      this.cell.cancel();
      super.cancel();
   }


}
