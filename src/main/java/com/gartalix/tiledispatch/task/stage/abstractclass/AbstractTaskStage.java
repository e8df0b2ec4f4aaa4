/*
 * Base for task stages: passes the stage name to the base component and keeps the scheduled pool
 * given through setLogPool for subclasses to read.
 */
package com.gartalix.tiledispatch.task.stage.abstractclass;

import com.gartalix.tiledispatch.base.AbstractBaseComponent;
import com.gartalix.tiledispatch.task.stage.ITaskStage;

import java.util.concurrent.ScheduledExecutorService;

public abstract class AbstractTaskStage extends AbstractBaseComponent implements ITaskStage {
    protected ScheduledExecutorService logPool;

    public AbstractTaskStage(String name) {
        super(name);
    }

    @Override
    public void setLogPool(ScheduledExecutorService logPool) {
        this.logPool = logPool;
    }
}
