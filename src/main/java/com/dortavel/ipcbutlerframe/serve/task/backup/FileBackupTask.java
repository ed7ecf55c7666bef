/*
 * Runs each enabled backup task on its Quartz cron through the injected TaskScheduler. Two static
 * maps keyed by task id hold the pending future and the task object that the runs use.
 * executeFileBackupTask parses the cron, drops any former schedule of that id through
 * delFileBackupTask, and then schedules. delFileBackupTask cancels without interrupting and sets
 * status 0 on the stored task. Each run delegates to BackupTaskService.runBackup, and this class
 * writes a history row itself only for failures that are not ServiceException.
 */
package com.dortavel.ipcbutlerframe.serve.task.backup;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlercommon.common.entity.BackupTask;
import com.dortavel.ipcbutlercommon.common.entity.BackupTaskHistory;
import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskHistoryService;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Schedules the periodic backup tasks on their (Quartz) cron; each run is a BackupTaskService.runBackup,
 * which backs up with rdiff-backup and writes the history row.
 */
@Component
public class FileBackupTask {

    private static final Logger log = LoggerFactory.getLogger(FileBackupTask.class);

    /**
     * backup task id -> scheduled runs
     */
    private static final Map<Integer, ScheduledFuture<?>> SCHEDULED_TASKS = new ConcurrentHashMap<>();

    /**
     * backup task id -> the task its runs write back (status, times)
     */
    private static final Map<Integer, BackupTask> SCHEDULED_RECORDS = new ConcurrentHashMap<>();

    @Resource
    private TaskScheduler appServeTasksExecutor;

    @Lazy
    @Resource
    private BackupTaskService backupTaskService;

    @Resource
    private BackupTaskHistoryService historyService;

    public void executeFileBackupTask(BackupTask task) {
        CronExpression cron;
        try {
            // The cron is parsed before the former schedule is removed, so a bad expression throws
            // and leaves the schedule already running for this id unchanged.
            cron = new CronExpression(task.getTaskCron());
        } catch (ParseException e) {
            throw new ServiceException("备份任务 " + task.getTaskName() + " 表达式[" + task.getTaskCron() + "]错误");
        }
        delFileBackupTask(task);
        // The next fire is the first cron time after the last completion, or after now for the
        // first run, so runs never overlap. For example, with "0 0 * * * ?" a run ending at
        // 10:00:40 fires next at 11:00:00.
        ScheduledFuture<?> future = appServeTasksExecutor.schedule(() -> runBackup(task),
                context -> cron.getNextValidTimeAfter(Objects.isNull(context.lastCompletionTime()) ? new Date() : context.lastCompletionTime()));
        SCHEDULED_TASKS.put(task.getId(), future);
        // The stored object is the same instance the scheduled lambda captured, so a later
        // delFileBackupTask changes the task that a run in progress writes back.
        SCHEDULED_RECORDS.put(task.getId(), task);
        log.info("backup task {} scheduled on [{}].", task.getTaskName(), task.getTaskCron());
    }

    public void delFileBackupTask(BackupTask task) {
        ScheduledFuture<?> future = SCHEDULED_TASKS.remove(task.getId());
        if (Objects.nonNull(future)) {
            // With false, a backup that is already running is not interrupted and finishes.
            future.cancel(false);
            log.info("backup task {} unscheduled.", task.getTaskName());
        }
        // a run under way writes its task back when it ends: it must not write it as switched on
        BackupTask scheduled = SCHEDULED_RECORDS.remove(task.getId());
        if (Objects.nonNull(scheduled)) {
            scheduled.setStatus(0);
        }
    }

    private void runBackup(BackupTask task) {
        try {
            backupTaskService.runBackup(task);
        } catch (ServiceException e) {
            // runBackup has written the failed history row itself
            log.error("backup task {} failed.", task.getTaskName(), e);
        } catch (Exception e) {
            // Covers failures that do not come through runBackup's own history writing. A null
            // exception message is appended as the text "null".
            log.error("backup task {} failed.", task.getTaskName(), e);
            BackupTaskHistory history = new BackupTaskHistory();
            history.setBackupTaskId(task.getId());
            history.setBackTime(DateUtil.now());
            history.setBackupResult("备份异常：" + e.getMessage());
            historyService.insert(history);
        }
    }
}
