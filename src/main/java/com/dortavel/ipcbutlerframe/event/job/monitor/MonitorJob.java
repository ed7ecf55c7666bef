package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the sampled endpoint monitors. The dispatcher hands each job the full config list, the
 * shared executor and the shared task map; a job picks its configs and schedules one periodic task
 * per incident, at the config's report interval and unit.
 */
public abstract class MonitorJob {

    private static final Logger log = LoggerFactory.getLogger(MonitorJob.class);

    /**
     * Period used when a config carries no report interval (or one that is not positive).
     */
    private static final long DEFAULT_REPORT_INTERVAL = 1L;

    /**
     * Unit used with the default period, and with a report interval that has no unit.
     */
    private static final TimeUnit DEFAULT_REPORT_INTERVAL_UNIT = TimeUnit.MINUTES;

    protected ScheduledThreadPoolExecutor schedulerExecutor;

    protected Map<Event, ApqEndpointMonitorJob.MonitorTask> monitorTasks;

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    private AttrMonitorDecision attrMonitorDecision;

    /**
     * Tasks of incidents that no Event constant names. The Event-keyed map cannot hold them, so
     * they are kept here under the incident id.
     */
    private final Map<String, ApqEndpointMonitorJob.MonitorTask> incidentTasks = new ConcurrentHashMap<>();

    /**
     * Starts the monitor of one config.
     */
    protected abstract void startTask(EndpointMonitorConfig config);

    /**
     * Starts one monitor that serves several configs.
     */
    public abstract void startTask(List<EndpointMonitorConfig> configs);

    /**
     * Dispatches the configs whose report incident identifier equals incidentIdentifier, one task
     * each.
     */
    public void handleTask(List<EndpointMonitorConfig> configs,
                           ScheduledThreadPoolExecutor schedulerExecutor,
                           Map<Event, ApqEndpointMonitorJob.MonitorTask> monitorTasks,
                           String incidentIdentifier) {
        this.schedulerExecutor = schedulerExecutor;
        this.monitorTasks = monitorTasks;

        log.debug("handle {} configs:{}", incidentIdentifier, configs);

        configs.stream()
                .filter(config -> StrUtil.equals(incidentIdentifier, config.getReportIncidentIdentifier()))
                .forEach(config -> {
                    try {
                        doTask(config);
                    } catch (Exception e) {
                        log.error("handle {} config {} error.", incidentIdentifier, config, e);
                    }
                });
    }

    /**
     * Dispatches all configs whose code equals policyCode to the list form of startTask.
     */
    public void handleTaskByPolicyCode(List<EndpointMonitorConfig> configs,
                                       ScheduledThreadPoolExecutor schedulerExecutor,
                                       Map<Event, ApqEndpointMonitorJob.MonitorTask> monitorTasks,
                                       String policyCode) {
        try {
            this.schedulerExecutor = schedulerExecutor;
            this.monitorTasks = monitorTasks;

            List<EndpointMonitorConfig> targetConfigs = configs.stream()
                    .filter(config -> StrUtil.equals(policyCode, config.getCode()))
                    .collect(Collectors.toList());

            log.debug("handle {} configs:{}", policyCode, targetConfigs);

            if (CollectionUtil.isEmpty(targetConfigs)) {
                return;
            }

            doTask(targetConfigs);
        } catch (Exception e) {
            log.error("handle {} error.", policyCode, e);
        }
    }

    /**
     * A disabled config (enabled 0) stops the task running for its incident; any other config
     * starts its monitor, which replaces that task.
     */
    protected void doTask(EndpointMonitorConfig config) {
        if (isDisabled(config)) {
            stopTask(config);
            return;
        }
        startTask(config);
    }

    /**
     * The list form keys its task on one of the configs, so the tasks of all of them are stopped
     * first. Nothing is started when every config is disabled.
     */
    protected void doTask(List<EndpointMonitorConfig> configs) {
        configs.forEach(this::stopTask);
        if (configs.stream().allMatch(MonitorJob::isDisabled)) {
            return;
        }
        startTask(configs);
    }

    /**
     * Runs task at once and then every report interval of the config, in its unit. The task is
     * kept under the config's incident, and an earlier task of that incident is cancelled. An
     * exception ends only the current run.
     */
    protected synchronized void executeMonitorAttrTask(EndpointMonitorConfig config, Runnable task) {
        long interval = DEFAULT_REPORT_INTERVAL;
        TimeUnit unit = DEFAULT_REPORT_INTERVAL_UNIT;
        if (config.getReportInterval() != null && config.getReportInterval() > 0) {
            interval = config.getReportInterval();
            unit = ObjectUtil.defaultIfNull(config.getReportIntervalUnit(), DEFAULT_REPORT_INTERVAL_UNIT);
        }

        stopTask(config);

        ScheduledFuture<?> scheduledFuture = schedulerExecutor.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Exception e) {
                log.error("monitor {} error.", config.getIncidentId(), e);
            }
        }, 0, interval, unit);

        ApqEndpointMonitorJob.MonitorTask monitorTask = ApqEndpointMonitorJob.MonitorTask.builder()
                .config(config)
                .scheduledFuture(scheduledFuture)
                .build();
        Event event = Event.getIncidentById(config.getIncidentId());
        if (event != null) {
            monitorTasks.put(event, monitorTask);
        } else {
            incidentTasks.put(String.valueOf(config.getIncidentId()), monitorTask);
        }
        log.info("monitor {} scheduled every {} {}", config.getIncidentId(), interval, unit);
    }

    protected void sendEventMessage(EventMessage eventMessage) {
        eventProcessor.sendEvent(eventMessage);
    }

    protected void sendEventMessage(EndpointMonitorConfig config, String outlierDesc) {
        eventProcessor.sendEventMessage(config, outlierDesc);
    }

    /**
     * Decides one checkCondition item on a true/false value through AttrMonitorDecision, with a copy
     * of the config that holds only that item. A rule without op or threshold reads
     * "= defaultThreshold".
     */
    protected void decideItem(EndpointMonitorConfig config, CheckVo check, boolean value, String template,
                              String defaultThreshold) {
        CheckVo rule = BeanUtil.copyProperties(check, CheckVo.class);
        if (StrUtil.isBlank(rule.getOp())) {
            rule.setOp("=");
        }
        if (StrUtil.isBlank(rule.getThreshold())) {
            rule.setThreshold(defaultThreshold);
        }
        EndpointMonitorConfig itemConfig = BeanUtil.copyProperties(config, EndpointMonitorConfig.class);
        itemConfig.setCheckCondition(Collections.singletonList(rule));

        Map<String, Object> valueMap = new LinkedHashMap<>();
        valueMap.put(check.getCode(), value);
        attrMonitorDecision.decision(itemConfig, valueMap, template);
    }

    /**
     * Cancels and forgets the task kept for the config's incident. A run in progress finishes.
     */
    private synchronized void stopTask(EndpointMonitorConfig config) {
        Event event = Event.getIncidentById(config.getIncidentId());
        ApqEndpointMonitorJob.MonitorTask monitorTask = event != null && monitorTasks != null
                ? monitorTasks.remove(event)
                : incidentTasks.remove(String.valueOf(config.getIncidentId()));
        if (monitorTask != null && monitorTask.getScheduledFuture() != null) {
            monitorTask.getScheduledFuture().cancel(false);
            log.info("monitor {} stopped", config.getIncidentId());
        }
    }

    private static boolean isDisabled(EndpointMonitorConfig config) {
        return Objects.equals(config.getEnabled(), 0);
    }
}
