// Stand-in for the host platform (com.gartalix.service): the queue that runs dispatch tasks.
package com.gartalix.service.manager.task;

import com.gartalix.service.manager.task.exception.TaskNotFoundException;

public interface ITaskManager {
    void addTask(String taskId, ITileDispatchTask task);

    void cancel(String taskId) throws TaskNotFoundException;

    void pause(String taskId) throws TaskNotFoundException;
}
