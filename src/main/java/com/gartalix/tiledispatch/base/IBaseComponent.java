/*
 * Contract shared by the pipeline components: initialisation, logging through a task logger, and
 * read access to name, init, cancel and error state.
 */
package com.gartalix.tiledispatch.base;

import com.gartalix.service.manager.task.log.ITaskLogger;

/**
 * @description: 基础组件
 */


public interface IBaseComponent {

	void init();

	default void cancel() {

	}

	void setLogger(ITaskLogger cutLogger);

	void log(String message);

	Throwable getException();

	String getName();

	boolean isInit();

	boolean isCancel();

	boolean isError();
}
