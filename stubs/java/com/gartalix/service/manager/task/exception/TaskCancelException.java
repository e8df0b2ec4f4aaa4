// Stand-in for the host platform (com.gartalix.service): a task cancelled while running.
package com.gartalix.service.manager.task.exception;

public class TaskCancelException extends Exception {
    public TaskCancelException(String message) {
        super(message);
    }
}
