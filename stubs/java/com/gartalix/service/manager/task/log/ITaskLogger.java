// Stand-in for the host platform (com.gartalix.service): the per-task progress log.
package com.gartalix.service.manager.task.log;

public interface ITaskLogger {
    void log(String message);
}
