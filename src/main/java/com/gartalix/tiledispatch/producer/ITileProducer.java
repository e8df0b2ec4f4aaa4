/*
 * Contract for a tile producer: produce() generates data and may fail or be cancelled, send()
 * passes a list of results on, and two setters supply a task logger and a scheduled logging pool.
 */
package com.gartalix.tiledispatch.producer;

import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.service.manager.task.log.ITaskLogger;
import com.gartalix.tiledispatch.base.IBaseComponent;
import com.gartalix.tiledispatch.exception.ProduceException;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public interface ITileProducer extends IBaseComponent {
	/**
	 * 生产数据
	 */
	void produce() throws ProduceException, TaskCancelException;

	/**
	 * 发送数据<br/>
	 */
	public <T> void send(List<T> data);

	void setLogger(ITaskLogger logger);

	void setLogPool(ScheduledExecutorService logPool);
}
