package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The result of one run of a backup task (table backup_task_history).
 *
 * @name: BackupTaskHistory
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupTaskHistory {

    private Integer id;

    private Integer backupTaskId;

    /**
     * Time of the run, "yyyy-MM-dd HH:mm:ss".
     */
    private String backTime;

    /**
     * Messages of the run, at most 3000 characters.
     */
    private String backupResult;
}
