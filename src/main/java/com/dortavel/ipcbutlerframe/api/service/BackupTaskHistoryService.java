/*
 * Declares recording a BackupTaskHistory row and clearing history per backup task.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;

public interface BackupTaskHistoryService {
    int insert(BackupTaskHistory row);

    void clearHistory(Integer backupTaskId, Integer num);
}
