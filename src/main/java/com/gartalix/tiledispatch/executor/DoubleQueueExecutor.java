package com.gartalix.tiledispatch.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tasks' worker pool: nThreads daemon threads over an unbounded queue.
 */
public class DoubleQueueExecutor extends ThreadPoolExecutor {
  private static final AtomicInteger POOL = new AtomicInteger();

  public DoubleQueueExecutor(int nThreads) {
    super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), factory());
  }

  private static ThreadFactory factory() {
    String prefix = "tile-dispatch-" + POOL.incrementAndGet() + "-";
    AtomicInteger n = new AtomicInteger();
    return r -> {
      Thread t = new Thread(r, prefix + n.incrementAndGet());
      t.setDaemon(true);
      return t;
    };
  }
}
