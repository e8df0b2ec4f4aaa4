// Stand-in for the host platform (com.gartalix.service): a task event callback.
package com.gartalix.service.manager.task;

public interface ITaskCallback {
    void callback();
}
