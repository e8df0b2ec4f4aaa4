package com.gartalix.tiledispatch.consumer.buffer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Gathers items pushed by several consumers at once and writes them out in batches.
 */
public interface IDataBuffer<T> {
  void init();

  /** Adds items; may be called from several threads at once. */
  void push(List<T> data);

  /** Starts writing what has been gathered so far. */
  void flush();

  /** Writes everything still gathered and returns when it is stored. */
  void flushAll();

  /** Waits until the writes started by flush() have finished. */
  void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;
}
