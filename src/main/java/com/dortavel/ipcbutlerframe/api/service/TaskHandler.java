/*
 * Declares a single callback that processes a Task.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.Task;

public interface TaskHandler {
    public void handle(Task task);
}
