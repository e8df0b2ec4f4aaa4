// Stand-in for the host platform (com.gartalix.service): an unknown task id.
package com.gartalix.service.manager.task.exception;

public class TaskNotFoundException extends Exception {
    public TaskNotFoundException(String message) {
        super(message);
    }
}
