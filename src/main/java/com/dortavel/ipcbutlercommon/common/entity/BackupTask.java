package com.dortavel.ipcbutlercommon.common.entity;

import com.dortavel.ipcbutlercommon.common.enums.CycleType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file backup task run with rdiff-backup (table backup_task).
 *
 * @name: BackupTask
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BackupTask {

    private Integer id;

    private String taskName;

    /**
     * Directory backed up.
     */
    private String backupSourceAddr;

    /**
     * rdiff-backup repository directory.
     */
    private String backupTargetAddr;

    /**
     * Run once (CycleType.ONE) or periodically by taskCron.
     */
    private CycleType backupRunMode;

    /**
     * Quartz cron expression of a periodic task.
     */
    private String taskCron;

    /**
     * Number of backups kept for a periodic task.
     */
    private Integer maxSaveNumber;

    /**
     * 1 scheduled, 0 stopped.
     */
    private Integer status;

    /**
     * Creation time, "yyyy-MM-dd HH:mm:ss".
     */
    private String createTime;

    /**
     * Time of the last run, "yyyy-MM-dd HH:mm:ss".
     */
    private String lastTime;

    /**
     * Result of the last run: "1" success, "0" failure.
     */
    private String lastResult;

    /**
     * Time of the next run, "yyyy-MM-dd HH:mm:ss"; empty or null when none.
     */
    private String nextTime;
}
