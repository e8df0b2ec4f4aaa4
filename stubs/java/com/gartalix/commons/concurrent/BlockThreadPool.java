// Stand-in for the maker's commons module (com.gartalix.commons): a fixed thread pool whose execute blocks while its queue is full.
package com.gartalix.commons.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlockThreadPool extends ThreadPoolExecutor {

    public BlockThreadPool(int nThreads, int queueSize) {
        super(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(queueSize), (r, pool) -> {
            if (pool.isShutdown()) {
                throw new RejectedExecutionException("pool is shut down");
            }
            try {
                // Waits for room instead of rejecting.
                pool.getQueue().put(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException("interrupted while waiting for queue room", e);
            }
        });
    }
}
