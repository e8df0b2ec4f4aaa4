/*
 * Contract for senders that buffer pushed items and finish them with flush.
 */
package com.gartalix.tiledispatch.producer.sender;

import java.util.List;

public interface ITileSender<T> {
    void init();

    /**
     * 将传入数据按照自身处理办法处理
     */
    void push(List<T> data);

    /**
     * 扫尾处理调用，一般是将剩余数据处理并释放资源
     */
    void flush();
}
