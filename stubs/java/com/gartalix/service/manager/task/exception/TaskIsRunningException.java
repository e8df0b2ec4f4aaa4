// Stand-in for the host platform (com.gartalix.service): a task that already left the queue.
package com.gartalix.service.manager.task.exception;

public class TaskIsRunningException extends Exception {
    public TaskIsRunningException(String message) {
        super(message);
    }
}
