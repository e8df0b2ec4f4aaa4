/*
 * Contract shared by the tile handlers. Items arrive through push or handle, and flush writes out
 * anything held in memory. Whoever drives the handler sets the latch, resume flag and progress
 * callback, and reads the executor.
 */
package com.gartalix.tiledispatch.consumer.handler;

import com.gartalix.tiledispatch.base.IBaseComponent;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

/**
 * 瓦片处理器<br>
 */
public interface ITileHandlerStream<T> extends IBaseComponent {

   /**
    * 存放瓦片到缓存区
    *
    * @param item 要处理的每一个瓦片
    */
   public void push(List<T> item);

   public void push(T item);

   /**
    * 将缓冲区的瓦片数据保存/切片输出
    */
   public void flush();

   /**
    * 处理一个瓦片，调用cell进行分片逻辑，调用saver进行保存
    */
   public void handle(final T item);

   public void setCount(final CountDownLatch count);

   public void setResume(final boolean resume);

   public void setProgressHandler(IntConsumer handler);

   public ExecutorService getExecutor();
}
