// Stand-in for the host platform (com.gartalix.service): a task stopped by an error or a cancel.
package com.gartalix.service.manager.task.exception;

public class TaskInterruptException extends Exception {
    public TaskInterruptException(Throwable cause) {
        super(cause);
    }
}
