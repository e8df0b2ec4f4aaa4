/*
 * Runs a list of sub-consumers in parallel on a fixed pool, one thread each, with all of them
 * sharing one row counter; it then waits for the data buffer and flushes it. consume gives each
 * sub-consumer the fresh counter, submits each one as a supplier and blocks until all of them
 * finish. Meanwhile a logPool task logs the shared count every 60 seconds, so logPool must be set
 * before consume is called. Any failure leaves wrapped in TileCutConsumeException, and the
 * progress task is cancelled and the pool shut down on every exit.
 */
package com.gartalix.tiledispatch.consumer.abstractclass;

import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.ITileConsumer;
import com.gartalix.tiledispatch.consumer.buffer.IDataBuffer;
import com.gartalix.tiledispatch.consumer.handler.abstractclass.AbstractTileHandlerStream;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.TileCutConsumeException;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractDataConsumer extends AbstractBaseComponent implements ITileConsumer {
    Logger logger = LoggerFactory.getLogger(getClass());
    /* 切片处理 */
    protected AbstractTileHandlerStream handler;

    /*定期打印日志，汇报进度*/
    protected ScheduledExecutorService logPool;

    protected IDataBuffer dataBuffer;
    protected ExecutorService subConsumeThread;
    //处理要素的数量，达到值时，存盘一次
    public final static int FEATURE_NUM_THRESHOLD = 5000000;
    public final static int FEATURE_GC_NUM_THRESHOLD = 20000;
    List<SubDataConsumer> subConsumers;


    public AbstractDataConsumer(List<SubDataConsumer> subConsumers, IDataBuffer dataBuffer) {
        this.subConsumers = subConsumers;
        this.dataBuffer = dataBuffer;
        // One thread per sub-consumer lets all of them run at once; an empty list makes
        // newFixedThreadPool throw IllegalArgumentException.
        this.subConsumeThread = Executors.newFixedThreadPool(subConsumers.size());
    }


    @Override
    public void consume() throws ConsumeException {
        ScheduledFuture future = null;
        // release() shut the pool down when an earlier run ended; a stage run again gets a new one.
        if (subConsumeThread.isShutdown()) {
            subConsumeThread = Executors.newFixedThreadPool(subConsumers.size());
        }
        try {
            // Each sub-consumer adds one for every row it scrolls, so the logged progress is the
            // total across all of them.
            AtomicLong index = new AtomicLong(0L);
            // The first report comes after 2 seconds and then every 60 seconds; once error is set,
            // the whole log pool is shut down, not just this task.
            future = logPool.scheduleWithFixedDelay(() -> {
                if (error) {
                    logPool.shutdown();
                } else {
                    String logMsg = "正在生产一组瓦片，进度：" + index;
                    logger.info(logMsg);
                    log(logMsg);
                }
            }, 2, 60, TimeUnit.SECONDS);

            CompletableFuture[] promiseArr = new CompletableFuture[subConsumers.size()];
            int size = subConsumers.size();
            for (int i = 0; i < size; i++) {
                SubDataConsumer subConsumer = subConsumers.get(i);
                subConsumer.setIndex(index);
                promiseArr[i] = CompletableFuture.supplyAsync(subConsumer, subConsumeThread);
            }
            CompletableFuture<Void> allConsumeFuture = CompletableFuture.allOf(promiseArr);
            try {
                // A failure in any sub-consumer surfaces here as an ExecutionException, and its
                // message becomes the message of the wrapping exception.
                allConsumeFuture.get();
            } catch (Exception e) {
                throw new TileCutConsumeException(e.getMessage(), e);
            }
            // Waits up to 24 hours for the buffered work before flushing everything it holds.
            dataBuffer.awaitTermination(24, TimeUnit.HOURS);
            dataBuffer.flushAll();
        } catch (Exception e) {
            throw new TileCutConsumeException(e);
        } finally {
            if (future != null) {
                future.cancel(true);
            }
            release();
        }
    }

    @Override
    public void cancel() {
        this.cancel = true;
        for (SubDataConsumer subConsumer : subConsumers) {
            subConsumer.cancel();
        }
        if (handler != null) {
            handler.cancel();
        }
    }


    @Override
    public void release() {
        // No new sub-consumer is taken; the threads end once the running ones have finished.
        subConsumeThread.shutdown();
    }


    @Override
    public void init() {

    }

    @Override
    public void setLogger(ITaskLogger cutLogger) {
        this.cutLogger = cutLogger;
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }



}
