/*
 * Declares creating, listing and deleting BackupTask entries, changing their status and run time,
 * and running a backup.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.vo.BackupTaskDetail;

import java.util.List;

public interface BackupTaskService {
    int insert(BackupTask row);

    /**
     * Returns a list of strings and declares a checked Exception that callers must handle.
     */
    List<String> runBackup(BackupTask backupTask) throws Exception;

    /**
     * Looks up by key but returns a BackupTaskDetail view rather than the BackupTask entity.
     */
    BackupTaskDetail selectByPrimaryKey(Integer id);

    List<BackupTask> list();

    int updateRunTime(BackupTask backupTask);

    BackupTask delTask(Integer id);

    BackupTask updateStatus(Integer id, Integer status);
}
