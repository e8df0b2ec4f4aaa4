/*
 * Cuts each incoming feature record into per-extent metrics and accumulates them into buckets held
 * separately for each worker thread, then merges and saves them all at flush. handle either
 * submits handleItem to the executor or runs it inline. handleItem calls the cell's cut and passes
 * the result to save, which merges it into the calling thread's own map keyed by extent.
 * bucketsMap is the state shared across threads. flush groups every thread's bucket for the same
 * extent key, merges each group, and hands one {extentKey, holder} pair per extent to the saver.
 * init initialises the cell and saver once and comes before handling.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.gis.vector_cut.screenloction.cell.ITileCutterCell;
import com.gartalix.gis.vector_cut.screenloction.dataholder.bucket.BucketHolder;
import com.gartalix.gis.vector_cut.screenloction.dataholder.metrics.ObjectArrayMetricsHolder;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;
import com.gartalix.tiledispatch.consumer.saver.ITileSaver;
import com.gartalix.tiledispatch.consumer.saver.endocer.IDocumentEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * 要素瓦片预热处理器 保存每个线程内存中的数据
 *
 */
public class FeatureAreaHandler extends AbstractTileHandlerStream<Object[]> {
   /**
    * The outer key is the id of the thread that ran save, and the inner map goes from extent key
    * to that thread's accumulated bucket. The outer map is concurrent because several executor
    * threads add entries. Each inner map is a plain HashMap that only its owning thread writes
    * during handling.
    */
   Map<Long, Map<String, BucketHolder>> bucketsMap;
   protected ITileCutterCell<Object[], Map<String, ObjectArrayMetricsHolder>> cell;
   protected ITileSaver saver;
   protected IDocumentEncoder encoder;

   public FeatureAreaHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ITileSaver saver, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
      this.saver = saver;
      this.encoder = encoder;
      this.bucketsMap = new ConcurrentHashMap<>();
   }

   public FeatureAreaHandler(final ExecutorService executor, final int bufferSize, final ITileCutterCell cell, final ITileSaver saver, final ITileErrorHandler errorHandler, final IDocumentEncoder encoder) {
      super(executor, bufferSize);
      this.cell = cell;
      this.saver = saver;
      this.errorHandler = errorHandler;
      this.encoder = encoder;
      this.bucketsMap = new ConcurrentHashMap<>();
   }

   /**
    * Runs once, since the init flag turns repeat calls into no-ops. The cell is optional here, but
    * the saver is always initialised.
    */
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
      if (this.bucketsMap.isEmpty()) {
         return;
      }
      // Example trace: if thread 1 holds buckets for keys A and B and thread 2 holds one for A,
      // this map ends as A -> [t1.A, t2.A] and B -> [t1.B].
      Map<String, List<BucketHolder>> extentGroupMap = new HashMap<>();
      Set<Long> threads = this.bucketsMap.keySet();
      Set<String> extentKeySet = null;
      for (Long thread : threads) {
         Map<String, BucketHolder> threadHolderMap = this.bucketsMap.get(thread);
         extentKeySet = threadHolderMap.keySet();
         for (String extentKey : extentKeySet) {
            if (extentGroupMap.get(extentKey) != null) {
               extentGroupMap.get(extentKey).add(threadHolderMap.get(extentKey));
            } else {
               List<BucketHolder> list = new ArrayList<>();
               list.add(threadHolderMap.get(extentKey));
               extentGroupMap.put(extentKey, list);
            }
         }
      }
      List<Object[]> saveList = new ArrayList<>(extentGroupMap.size());
      Set<String> allExtentKeys = extentGroupMap.keySet();
      List<BucketHolder> list = null;
      BucketHolder holder = null;
      for (String extentKey : allExtentKeys) {
         list = extentGroupMap.get(extentKey);
         // A one-element list is passed through unmerged. In the example above B is saved as it
         // is, while A's two buckets become one merged holder.
         if (list.size() > 1) {
            holder = BucketHolder.mergeBucketsList(list);
         } else {
            holder = list.get(0);
         }
         saveList.add(new Object[] {extentKey, holder});
      }
      // Every extent goes to the saver in a single call. bucketsMap is left as it is after saving.
      this.saver.save(saveList, this.encoder);
   }

   @Override
   public void handle(final Object[] feature) {
      // With no executor the item runs on the caller's thread, so all buckets land under that
      // single thread id.
      if (this.executor != null) {
         this.executor.execute(() -> handleItem(feature));
      } else {
         this.handleItem(feature);
      }
   }

   protected void handleItem(final Object[] item) {
      // Items are dropped without cutting while resuming or cancelled, or after a failure that was
      // recorded without an error handler.
      if (this.resume || this.cancel) return;
      if (this.error) {
         return;
      }
      try {
         // cut is called with null options, and any Throwable from cutting or from merging in save
         // is caught below.
         save(this.cell.cut(item, null));
      } catch (final Throwable e) {
         // With an error handler the failed item is handed over and later items still run. Without
         // one, the first failure is stored and the error flag stops every later item.
         if (this.errorHandler != null) {
            this.errorHandler.handle(item);
         } else {
            this.e = e;
            this.error = true;
         }
      }
   }

   private void save(Map<String, ObjectArrayMetricsHolder> data) {
      // The thread id selects this thread's own map, which is created on first use. Only the
      // current thread creates the entry under its own id.
      Map<String, BucketHolder> bucketHolderMap = this.bucketsMap.get(Thread.currentThread().getId());
      if (bucketHolderMap == null) {
         bucketHolderMap = new HashMap<>();
         this.bucketsMap.put(Thread.currentThread().getId(), bucketHolderMap);
      }
      BucketHolder holder = null;
      Set<String> keySet = data.keySet();

      for (String extentKey : keySet) {
         // For an extent already seen, the metrics are merged into the stored holder in place;
         // otherwise a new bucket is built from them. An empty data map adds no buckets but still
         // creates the thread's entry.
         if (bucketHolderMap.containsKey(extentKey)) {
            holder = bucketHolderMap.get(extentKey);
            BucketHolder.mergeBuckets(holder, data.get(extentKey));
         } else {
            holder = BucketHolder.createBucket(data.get(extentKey));
            bucketHolderMap.put(extentKey, holder);
         }
      }
   }

   @Override
   public void cancel() {
      // The cell is cancelled before the base class's own cancel runs.
      this.cell.cancel();
      super.cancel();
   }


}
