package com.gartalix.tiledispatch.consumer.handler.error;

/**
 * 发生栅格计算错误后的处理
 */
public interface ITileErrorHandler {
    /**
     * 发生错误后处理
     * 可以输出错误
     * @param obj 错误数据
     */
    void handle(Object obj);
}
