/*
 * Holds the state shared by the pipeline components: a name, flags for init, cancel, pause and
 * error, a stored throwable and an optional task logger. Subclasses write these fields directly,
 * and the getters only read them.
 */
package com.gartalix.tiledispatch.base;

import com.gartalix.service.manager.task.log.ITaskLogger;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * @description: 抽象基础组件
 */
public abstract class AbstractBaseComponent implements IBaseComponent {
	protected String name;
	protected boolean init = false;
	protected boolean cancel = false;
	protected boolean pause = false;
	protected Throwable e;
	public boolean error = false;
	protected ITaskLogger cutLogger;


	public AbstractBaseComponent() {
	}

	public AbstractBaseComponent(String name) {
		this.name = name;
	}


	@Override
	public void setLogger(ITaskLogger cutLogger) {
		this.cutLogger = cutLogger;
	}

	@Override
	public void log(String message) {
		// Messages are dropped when no logger is set; otherwise each is prefixed with the date and
		// the time cut to whole seconds.
		if (cutLogger != null) {
			cutLogger.log(LocalDate.now() + " " + LocalTime.now().withNano(0) + ":" + message);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean isInit() {
		return this.init;
	}

	@Override
	public boolean isCancel() {
		return this.cancel;
	}

	@Override
	public Throwable getException() {
		return this.e;
	}

	@Override
	public boolean isError() {
		return this.error;
	}

}
