/*
 * Base for tile handlers. It holds a batch buffer, the executor, the completion latch, the resume
 * flag and the progress callback. A list push appends and flushes once the buffer reaches
 * bufferSize, while a single push flushes every time. The base flush only clears the buffer, and
 * subclasses count the latch given through setCount down for each tile.
 */
package com.gartalix.tiledispatch.consumer.handler.abstractclass;

import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.consumer.handler.ITileHandlerStream;
import com.gartalix.tiledispatch.consumer.handler.error.ITileErrorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

public abstract class AbstractTileHandlerStream<T> extends AbstractBaseComponent implements ITileHandlerStream<T> {

    /**
     * 批处理大小
     */
    int bufferSize;

    /**
     * 缓存
     */
    protected List<T> buffer = new ArrayList<>();

    protected ITileErrorHandler errorHandler;

    protected ExecutorService executor;

    //线程查看器
    protected CountDownLatch count;

    /**
     * 是否续算
     */
    protected boolean resume = false;

    /**
     * 进度回调
     */
    protected IntConsumer progressFunc = null;

    public AbstractTileHandlerStream(ExecutorService executor, int bufferSize) {
        this.executor = executor;
        this.bufferSize = bufferSize;
    }

    /**
     * 推送数据
     *
     * @param data 数据
     */
    @Override
    public void push(List<T> data) {
        buffer.addAll(data);
        // With bufferSize 100, pushing 60 then 50 items gives 110, which triggers a flush; a
        // bufferSize of 0 or less flushes on every list push.
        if (buffer.size() >= bufferSize) {
            flush();
        }
    }

    @Override
    public void push(T data) {
        buffer.add(data);
        // Flushes after every single item whatever bufferSize is.
        flush();
    }

    @Override
    public void flush() {
        buffer.clear();
    }

    /**
     * flush 所有数据并结束
     */
    public void destroy() {
        flush();
    }

    @Override
    public void setCount(CountDownLatch count) {
        this.count = count;
    }

    @Override
    public void cancel() {
        // Only sets the flag; tiles already running finish, and later ones see it and skip.
        this.cancel = true;
    }
    public boolean isResume() {
        return resume;
    }

    @Override
    public void setResume(boolean resume) {
        this.resume = resume;
    }
    public void save() {

    }

    @Override
    public ExecutorService getExecutor() {
        return executor;
    }

    public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        // Stops new tasks and then waits up to the timeout; executor must not be null here,
        // although handle accepts a null executor.
        executor.shutdown();
        executor.awaitTermination(timeout, unit);
    }

    @Override
    public void setProgressHandler(IntConsumer callback) {
        // Receives 1 or 0 per tile from subclasses, depending on whether the tile produced layer
        // data.
        this.progressFunc = callback;
    }
}
