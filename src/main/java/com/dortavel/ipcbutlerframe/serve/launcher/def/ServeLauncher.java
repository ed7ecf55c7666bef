/*
 * Starts the background services in a fixed order when launch is called: the MQTT device link, the
 * self-upgrade task, the timed pull of install software, and then the periodic backup tasks read
 * back from storage. Each step has its own try/catch, so a failure is only logged and the later
 * steps still start. The backup step hands each enabled periodic task to FileBackupTask, which
 * owns the schedules from then on.
 */
package com.dortavel.ipcbutlerframe.serve.launcher.def;

import com.dortavel.ipcbutlercommon.common.enums.CycleType;
import com.dortavel.ipcbutlerframe.api.service.BackupTaskService;
import com.dortavel.ipcbutlerframe.common.mqttservice.impl.MqttServiceLauncher;
import com.dortavel.ipcbutlerframe.serve.job.AutoUpgradeServe;
import com.dortavel.ipcbutlerframe.serve.job.SoftwareInstallTimingPullJob;
import com.dortavel.ipcbutlerframe.serve.launcher.IServeLauncher;
import com.dortavel.ipcbutlerframe.serve.task.backup.FileBackupTask;

import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * It is inherited IServeLauncher, for default launch the serve tasks
 */
@Component
public class ServeLauncher implements IServeLauncher {

    private static final Logger log = LoggerFactory.getLogger(ServeLauncher.class);

    @Resource
    private MqttServiceLauncher mqttServiceLauncher;

    @Resource
    private AutoUpgradeServe autoUpgradeServe;

    @Resource
    private SoftwareInstallTimingPullJob softwareInstallTimingPullJob;

    @Resource
    private BackupTaskService backupTaskService;

    @Resource
    private FileBackupTask fileBackupTask;

    /**
     * 设备连接
     * 程序自升级
     * 装机软件定时拉取
     * 周期备份任务
     */
    @Override
    public void launch() {
        // device link (netty mqtt client)
        try {
            // The device link is started first, and if it throws, the upgrade, software pull and
            // backup steps still run.
            mqttServiceLauncher.init();
        } catch (Exception e) {
            log.error("init mqtt service error.", e);
        }
        // 程序自升级
        try {
            autoUpgradeServe.startAutoUpgradeApp();
        } catch (Exception e) {
            log.error("start auto upgrade app task error.", e);
        }
        // 装机软件定时拉取
        try {
            softwareInstallTimingPullJob.startSyncSoftwareInstallTask();
        } catch (Exception e) {
            log.error("start sync software install task error.", e);
        }
        // 周期备份任务：已开启的任务重新调度
        try {
            // A task is rescheduled only when its run mode is not CycleType.ONE and its status is
            // exactly 1; a null status fails Objects.equals and is skipped. If one task throws,
            // for example on a cron that does not parse, the exception leaves the stream and is
            // logged below, and the tasks after it in the list are not scheduled.
            backupTaskService.list().stream()
                    .filter(task -> !CycleType.ONE.equals(task.getBackupRunMode()) && Objects.equals(task.getStatus(), 1))
                    .forEach(fileBackupTask::executeFileBackupTask);
        } catch (Exception e) {
            log.error("start backup tasks error.", e);
        }
    }
}
