/*
 * Deletes facility attribute history and incident recall records older than retentionDays, once
 * when started and then every 24 hours. startAppCleanupTask must be called to begin, and each call
 * adds another schedule.
 */
package com.dortavel.ipcbutlerframe.system;

import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.api.service.IIncidentRecallService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Daily cleanup of the attribute history and the incident records older than the retention period.
 */
@Component
public class AppCleanupTask {

    private static final Logger log = LoggerFactory.getLogger(AppCleanupTask.class);

    @Resource
    private TaskScheduler appSystemCleanupExecutor;

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    @Resource
    private IIncidentRecallService incidentRecallService;

    /**
     * 数据保留天数
     */
    @Value("${apq.cleanup.retention-days:30}")
    private long retentionDays;

    /**
     * The first cleanup runs at start, then every 24 hours.
     */
    public void startAppCleanupTask() {
        appSystemCleanupExecutor.scheduleAtFixedRate(this::doCleanup, Duration.ofDays(1));
    }

    private void doCleanup() {
        // The cutoff is in epoch milliseconds. For example, 30 days gives now minus 2,592,000,000
        // ms, and rows before that are deleted.
        long expirationTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
        log.info("app cleanup: delete records older than {} days (before {}).", retentionDays, expirationTime);
        // Each deletion has its own try, so a failure in one still lets the other run.
        try {
            facilityAttrMonitorService.deleteExpiredFacilityAttr(expirationTime);
        } catch (Exception e) {
            log.error("delete expired facility attr error.", e);
        }
        try {
            incidentRecallService.deleteExpiredIncidentRecall(expirationTime);
        } catch (Exception e) {
            log.error("delete expired incident recall error.", e);
        }
    }
}
