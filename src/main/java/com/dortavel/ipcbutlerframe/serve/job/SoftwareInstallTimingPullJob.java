/*
 * Schedules ISoftwareInstallService.syncSoftwareInstall to run once a day, starting at the next
 * midnight.
 */
package com.dortavel.ipcbutlerframe.serve.job;

import cn.hutool.core.date.DateUtil;

import com.dortavel.ipcbutlerframe.api.service.ISoftwareInstallService;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class SoftwareInstallTimingPullJob {

    private final static Logger log = LoggerFactory.getLogger(SoftwareInstallTimingPullJob.class);

    @Resource
    private ISoftwareInstallService softwareInstallService;

    @Resource
    private TaskScheduler appServeTasksExecutor;

    public void startSyncSoftwareInstallTask() {
        try {
            Date nowTime = new Date();
            Date executeTime = DateUtil.beginOfDay(nowTime).toJdkDate();
            // The start of today is before now except at exactly midnight. Called at 14:30, the
            // job first runs at 00:00 tomorrow and then every 24 hours.
            if (executeTime.before(nowTime)) {
                executeTime = DateUtil.offsetDay(executeTime, 1);
            }
            // A fixed rate keeps start times on the daily grid instead of shifting by each run's
            // duration.
            appServeTasksExecutor.scheduleAtFixedRate(this::doSyncSoftwareInstall, executeTime, TimeUnit.DAYS.toMillis(1));
        } catch (Exception e) {
            // If scheduling fails, the error is logged and the daily sync is not scheduled.
            log.error("start system cleanup error.", e);
        }
    }

    private void doSyncSoftwareInstall() {
        log.info("---------------------定时拉取平台已下发的装机软件开始---------------------");
        softwareInstallService.syncSoftwareInstall();
        log.info("---------------------定时拉取平台已下发的装机软件结束---------------------");
    }
}
