// Stand-in for the host platform (com.gartalix.service): a tile dispatch task as the task manager drives it.
package com.gartalix.service.manager.task;

import com.gartalix.service.manager.task.log.ITaskLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface ITileDispatchTask {
    void init();

    void start() throws Exception;

    void cancel();

    void pause();

    boolean isFinished();

    void release();

    void setExecutor(ExecutorService executor);

    void setLogPool(ScheduledExecutorService logPool);

    void setLogger(ITaskLogger logger);
}
