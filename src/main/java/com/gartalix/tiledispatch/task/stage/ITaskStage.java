/*
 * Contract for one runnable step of a tile dispatch task: execute does the step's work and may
 * fail with consume, produce or cancel exceptions, and cancel stops it.
 */
package com.gartalix.tiledispatch.task.stage;

import com.gartalix.service.manager.task.exception.TaskCancelException;
import com.gartalix.tiledispatch.base.IBaseComponent;
import com.gartalix.tiledispatch.exception.ConsumeException;
import com.gartalix.tiledispatch.exception.ProduceException;

import java.util.concurrent.ScheduledExecutorService;

public interface ITaskStage extends IBaseComponent {
    void execute() throws ConsumeException, TaskCancelException, ProduceException;

    //需要为子组件设置线程池用于打印运行状态
    void setLogPool(ScheduledExecutorService logPool);

    @Override
    void cancel();
}
