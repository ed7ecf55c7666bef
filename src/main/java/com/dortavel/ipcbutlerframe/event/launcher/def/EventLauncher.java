/*
 * Starts the event jobs once when launch is called. Four jobs are started directly, in order, then
 * two tasks are handed to the task scheduler to repeat every 60 seconds. Each step has its own
 * try/catch, so a failing step is logged and the later steps still run.
 */
package com.dortavel.ipcbutlerframe.event.launcher.def;

import com.dortavel.ipcbutlerframe.event.job.AntivirusReportJob;
import com.dortavel.ipcbutlerframe.event.job.ApqControlJob;
import com.dortavel.ipcbutlerframe.event.job.ApqNetControlJob;
import com.dortavel.ipcbutlerframe.event.job.BlackListControlJob;
import com.dortavel.ipcbutlerframe.event.job.WhiteListControlJob;
import com.dortavel.ipcbutlerframe.event.job.monitor.ApqEndpointMonitorJob;
import com.dortavel.ipcbutlerframe.event.launcher.IEventLauncher;
import com.dortavel.ipcbutlerframe.event.trigger.ApqDevChangeMonitor;

import java.time.Duration;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

/**
 * It is inherited IEventLauncher, for default launch the event monitor task
 */
@Component
public class EventLauncher implements IEventLauncher {

    private static final Logger log = LoggerFactory.getLogger(EventLauncher.class);

    @Resource
    private ApqEndpointMonitorJob apqEndpointMonitorJob;

    @Resource
    private ApqDevChangeMonitor devChangeMonitor;

    @Resource
    private WhiteListControlJob whiteListJob;

    @Resource
    private BlackListControlJob blackListControlJob;

    /**
     * Runs the two repeating tasks. scheduleAtFixedRate with only a Duration starts the first run
     * as soon as possible, and each later start is one period after the previous start.
     */
    @Resource
    private TaskScheduler endpointControlEventExecutor;

    @Resource
    private ApqControlJob apqControlJob;

    @Resource
    private ApqNetControlJob apqNetControlJob;

    @Resource
    private AntivirusReportJob antivirusReportJob;


    /**
     * usb监听事件
     * 黑白名单
     * 管控信息拉取
     */
    @Override
    public void launch() {
        try {
            apqEndpointMonitorJob.doEndpointMonitor();
        } catch (Exception e) {
            log.error("init end point monitor is error.", e);
        }

        try {
            devChangeMonitor.doEndpointMonitor();
        } catch (Exception e) {
            // Logs the same text as the step above, so only the stack trace shows which of the two
            // monitors failed.
            log.error("init end point monitor is error.", e);
        }
        // 初始化设备白名单列表
        try {
            whiteListJob.doWhiteListControl();
        } catch (Exception e) {
            log.error("init WhiteListControl error.", e);
        }
        // 初始化设备黑名单列表
        try {
            blackListControlJob.doBlackListControl();
        } catch (Exception e) {
            log.error("init BlackListControl error.", e);
        }

        //管控程序任务信息
        try {
            // This try covers only the scheduling call; an exception thrown later inside
            // controlProgramTask is raised on the scheduler's thread and is not caught here.
            endpointControlEventExecutor.scheduleAtFixedRate(() -> apqNetControlJob.controlProgramTask(), Duration.ofSeconds(60));
        } catch (Exception e) {
            log.error("control program task.", e);
        }
        //任务信息扫描上报
        try {
            // Like the step above, the catch covers only scheduling and logs the same message text
            // as that step.
            endpointControlEventExecutor.scheduleAtFixedRate(() -> antivirusReportJob.antivirusProgramLogTask(), Duration.ofSeconds(60));
        } catch (Exception e) {
            log.error("control program task.", e);
        }
    }
}
