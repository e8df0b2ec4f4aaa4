/*
 * Consumer stage of the tile pipeline: consume runs the work and release frees what it held, while
 * setLogPool supplies the scheduler used for periodic progress logs.
 */
package com.gartalix.tiledispatch.consumer;

import com.gartalix.tiledispatch.base.IBaseComponent;
import com.gartalix.tiledispatch.exception.ConsumeException;

import java.util.concurrent.ScheduledExecutorService;

/**
 * @description: 切图消费者接口
 */


public interface ITileConsumer extends IBaseComponent {

	/**
	 * 消费方法
	 *
	 * @throws ConsumeException
	 */
	void consume() throws ConsumeException;

	/**
	 * 释放消费过程中所占的资源
	 */
	void release();


	void setLogPool(ScheduledExecutorService logPool);

}
