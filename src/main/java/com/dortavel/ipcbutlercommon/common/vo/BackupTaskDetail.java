package com.dortavel.ipcbutlercommon.common.vo;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A backup task with the results of its runs.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class BackupTaskDetail extends BackupTask {

    /** the task's rows of backup_task_history */
    private List<BackupTaskHistory> backupTaskHistories;
}
