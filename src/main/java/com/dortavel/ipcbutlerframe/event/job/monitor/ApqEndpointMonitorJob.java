/*
 * Loads the endpoint monitoring configuration list from the active strategy and hands it to a set
 * of monitor jobs, all sharing one 30-thread scheduled executor. The strategy is the remote one
 * when remote config is enabled, otherwise the local one. Most jobs also receive a shared map
 * keyed by Event whose MonitorTask entries pair a config with its ScheduledFuture, and
 * stopAllScheduled walks that map to cancel the futures. init must run before doEndpointMonitor,
 * because the executor only exists after it, and destroy shuts the executor down. The static
 * lookup getAttrMonitorConfigByIncidentIdentifier reuses the same config loading outside the
 * scheduling path.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.thread.ThreadFactoryBuilder;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.Strategy;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.enums.event.Incident;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;
import com.dortavel.ipcbutlerframe.api.service.IStrategyService;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.CpuInterruptMonitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import lombok.Builder;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 执行终端监控
 * 根据监控配置，分发并生成计时任务
 */

@Component
public class ApqEndpointMonitorJob {

    private static final Logger log = LoggerFactory.getLogger(ApqEndpointMonitorJob.class);

    @Resource
    private IStrategyService strategyService;

    /**
     * Static, so every instance uses the same factory; each thread's name starts with
     * endpoint_monitor_task_.
     */
    private static ThreadFactory factory = new ThreadFactoryBuilder()
            .setNamePrefix("endpoint_monitor_task_")
            .build();

    /**
     * Null until init runs; a doEndpointMonitor call before that would hand null to every job.
     */
    private ScheduledThreadPoolExecutor schedulerExecutor;

    /**
     * Shared with the jobs and read by stopAllScheduled; only futures stored here can be cancelled
     * through this class.
     */
    private Map<Event, MonitorTask> monitorTasks = new ConcurrentHashMap<Event, MonitorTask>();

    @Autowired
    private MonitorAttrJob monitorAttrJob;

    @Autowired
    private MonitorHardDiskChangesJob monitorHardDiskChangesJob;

    @Autowired
    private MonitorRestrictedPortsJob monitorRestrictedPortsJob;

    @Autowired
    private MonitorSoftwareJob monitorSoftwareJob;

    @Autowired
    private MonitorBlueScreenJob blueScreenJob;

    @Autowired
    private MonitorSystemJob systemJob;

    @Autowired
    private CpuInterruptMonitor cpuInterruptMonitor;

    private final List<String> policyCodes = Collections.unmodifiableList(Arrays.asList(
                                                    "SYSTEM_CLOCK",
                                                    ""));

    /**
     * Pairs a config with the future scheduled for it, so stopAllScheduled can later cancel that
     * future.
     */
    @Data
    @Builder
    public static class MonitorTask {
        EndpointMonitorConfig config;
        ScheduledFuture<?> scheduledFuture;
    }

    /**
     * ScheduledThreadPoolExecutor keeps a fixed number of threads equal to its core size, so at
     * most 30 monitor runs execute at once.
     */
    @PostConstruct
    public void init() {
        // 固定核心线程数为 30
        schedulerExecutor = new ScheduledThreadPoolExecutor(30,
                factory);
    }

    /**
     * Ends the scheduler's threads and tasks when the application context closes.
     */
    @PreDestroy
    public void destroy() {
        // Interrupts running tasks and drops queued ones; the map entries are left in place.
        schedulerExecutor.shutdownNow();
    }

    public void doEndpointMonitor() {
        // 5. 根据Strategy 解析 EndpointMonitorConfig
        // 5.1 远程配置启用时使用远程策略
        // 5.2 本地配置启用时使用本地策略
        List<EndpointMonitorConfig> configs = getEndpointMonitorConfigs(strategyService);

        // Null comes from a missing strategy or blank params, and empty comes from params such as
        // "[]"; either way no job is called, and tasks scheduled earlier keep running.
        if (configs == null || configs.isEmpty()) {
            log.warn("未获取到监测配置");
            return;
        }

        // 6. 根据监测配置解析任务，进行任务分发
        handleMonitorTask(configs);

    }

    /**
     * Jobs run in this fixed order on the same configs; the restricted-ports job gets only configs
     * and the executor, not monitorTasks, and the last two select their configs by policy code,
     * not by incident identifier.
     */
    private void handleMonitorTask(List<EndpointMonitorConfig> configs ) {

        // ATTR_MONITOR
        monitorAttrJob.handleTask(configs, schedulerExecutor, monitorTasks);

        // SMART_EXCEPTION
        // 硬盘变更监测
        monitorHardDiskChangesJob.handleTask(configs, schedulerExecutor, monitorTasks,
                Incident.SMART_EXCEPTION.getIdentifier());

        // RESTRICTED_PORTS_RUN
        // 限制端口检查
        monitorRestrictedPortsJob.handleMonitorRestrictedPortsTask(configs, schedulerExecutor);

        // SOFTWARE_RUN
        // 软件运行检查
        monitorSoftwareJob.handleTask(configs, schedulerExecutor, monitorTasks,
                Incident.SOFTWARE_RUN.getIdentifier());

        // BLUE_SCREEN
        // 蓝屏事件检测
        blueScreenJob.handleTask(configs, schedulerExecutor, monitorTasks,
                Incident.BLUE_SCREEN.getIdentifier());

        // SYSTEM_CLOCK
        // 系统时钟检测
        systemJob.handleTaskByPolicyCode(configs, schedulerExecutor,
                monitorTasks, "SYSTEM_CLOCK");

        // CPU_INTERRUPT
        // CPU中断检测
        cpuInterruptMonitor.handleTaskByPolicyCode(configs, schedulerExecutor,
                monitorTasks, "CPU_INTERRUPT");
    }

    /**
     * 按上报事件标识查找监测配置，未找到时返回 null
     */
    public static EndpointMonitorConfig getAttrMonitorConfigByIncidentIdentifier(
            IStrategyService theStrategyService, String incidentIdentifier) {

        // Nothing is cached: each lookup reads the strategy again and parses its JSON again.
        List<EndpointMonitorConfig> configs = getEndpointMonitorConfigs(theStrategyService);
        if (configs == null) {
            return null;
        }

        // Configs with a blank incidentId are skipped even when the identifier matches, and the
        // first match in list order wins; StringUtils.equals treats two nulls as equal.
        return configs.stream()
                .filter(config -> StringUtils.isNotBlank(config.getIncidentId()))
                .filter(config -> StringUtils.equals(config.getReportIncidentIdentifier(), incidentIdentifier))
                .findFirst()
                .orElse(null);
    }

    private static List<EndpointMonitorConfig> getEndpointMonitorConfigs(
            IStrategyService theStrategyService) {

        Strategy strategy = null;

        // Remote takes precedence when both flags are on; when neither is on, strategy stays null
        // and the method returns null.
        if (EventApplicationContext.isRemoteConfigEnable()) {
            strategy = theStrategyService.getStrategyByMethod(
                    RemoteRpcTask.ATTR_MONITOR_START.getMethod());
            log.debug("运行监测-使用远程策略：{}", strategy);
        } else if (EventApplicationContext.isLocalConfigEnable()) {
            strategy = theStrategyService.getStrategyByMethod(
                    "attrMonitor_local");
            log.debug("运行监测-使用本地策略：{}", strategy);
        }

        if (Objects.isNull(strategy)) { return null; }

        // The strategy stores the message as JSON text; its params field is itself a JSON array
        // string, for example "[{...},{...}]" yields two configs.
        MqttRpcDataMessage mqttRpcDataMessage = JSONUtil.toBean(
                strategy.getMqttRpcDataMessage(), MqttRpcDataMessage.class);

        // 参数
        String params = mqttRpcDataMessage.getParams();
        if (StringUtils.isBlank(params)) {
            return null;
        }

        // parseArray throws when params is not a JSON array, and the exception reaches the caller.
        JSONArray configArray = JSONUtil.parseArray(params);

        List<EndpointMonitorConfig> configs = JSONUtil.toList(configArray,
                EndpointMonitorConfig.class);

        log.debug("handle MonitorAttrJob configs:{}", configs);

        return configs;
    }

    public void stopAllScheduled() {

        monitorTasks.values().forEach(monitorTask -> {
            if (Objects.nonNull(monitorTask.getScheduledFuture())) {
                // cancel(true) interrupts a running execution; cancelling a future that is already
                // done or cancelled has no effect.
                monitorTask.getScheduledFuture().cancel(true);
            }
        });
    }
}
