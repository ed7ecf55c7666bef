/*
 * Turns attribute-event monitor configs into runs of per-event monitor beans. handleTask receives
 * the full config list plus an executor and a task map, stores the executor and map in inherited
 * fields, and passes the first config matching each listed event to the inherited doTask.
 * startTask handles one config at a time. It skips disabled configs, resolves the config's event
 * and picks a monitor from the event's policy code, and also from the event itself where one code
 * covers several events. It then gives the config to that monitor and hands both to
 * executeMonitorAttrTask.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.BatteryMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.BoardTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.CpuLoadMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.CpuTempAndCpuFreqMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.CpuTempAndFanStallMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.CpuTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.DiskPartitionUsageMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.DiskTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.DiskTotalUsageMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.FanStopMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuEccErrorsMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuHwSlowdownMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuMemoryTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuPcieMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuShutdownTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuSlowdownTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuSwSlowdownMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.GpuTempMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.MemoryOccupyRateMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.NetworkMobileSignalMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.NetworkWifiSignalChangedMonitor;
import com.dortavel.ipcbutlerframe.event.job.monitor.impl.NetworkWifiSignalMonitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.dortavel.ipcbutlercommon.common.enums.event.Event.*;

@Component
public class MonitorAttrJob extends MonitorJob {

    private final static Logger log = LoggerFactory.getLogger(MonitorAttrJob.class);

    /**
     * These are the events handleTask looks for, visited in this order. A config whose event is
     * not listed here is never selected by handleTask, even if startTask has a branch for it. The
     * list is wrapped unmodifiable, so a new event must be added in this literal.
     */
    private final List<Event> attrIncidents = Collections.unmodifiableList(
            Arrays.asList(CPU_LOAD_HIGH, CPU_TEMP_HIGH, CPU_TEMP_FREQ, FAN_STALL_CPU_TEMP_HIGH,
                    DISK_TEMPERATURE_HIGH, DISK_USED_HIGH, DISK_PART_USED_HIGH,
                    GPU_TEMP_HIGH, GPU_SLOWDOWN_TEMP, GPU_SHUTDOWN_TEMP, GPU_ECC_ERRORS, GPU_MEM_TEMP_HIGH, GPU_HW_SLOWDOWN, GPU_SW_SLOWDOWN, GPU_LINK_LIMITED,
                    MEMORY_LOAD_HIGH, BOARD_TEMP_HIGH, FAN_STALL,
                    WIFI_SIGNAL_ABNORMAL,
                    MOBILE_SIGNAL_ABNORMAL,
                    WIFI_CHANGED));

    /**
     * There is one injected instance per monitor kind, and startTask reuses it for every config of
     * that kind. Each setConfig call therefore replaces the config that instance held before.
     */
    @Resource
    protected BatteryMonitor batteryMonitor;
    @Resource
    protected BoardTempMonitor boardTempMonitor;
    @Resource
    protected CpuLoadMonitor cpuLoadMonitor;
    @Resource
    protected CpuTempAndCpuFreqMonitor cpuTempAndCpuFreqMonitor;
    @Resource
    protected CpuTempAndFanStallMonitor cpuTempAndFanStallMonitor;
    @Resource
    protected CpuTempMonitor cpuTempMonitor;
    @Resource
    protected DiskTotalUsageMonitor diskTotalUsageMonitor;
    @Resource
    protected DiskPartitionUsageMonitor diskPartitionUsageMonitor;
    @Resource
    protected DiskTempMonitor diskTempMonitor;
    @Resource
    protected FanStopMonitor fanStopMonitor;
    @Resource
    protected GpuTempMonitor gpuTempMonitor;
    @Resource
    protected MemoryOccupyRateMonitor memoryOccupyRateMonitor;
    @Resource
    protected NetworkMobileSignalMonitor mobileSignalMonitor;
    @Resource
    protected NetworkWifiSignalChangedMonitor wifiSignalChangedMonitor;
    @Resource
    protected NetworkWifiSignalMonitor wifiSignalMonitor;

    @Resource
    protected GpuSlowdownTempMonitor gpuSlowdownTempMonitor;
    @Resource
    protected GpuShutdownTempMonitor gpuShutdownTempMonitor;
    @Resource
    protected GpuEccErrorsMonitor gpuEccErrorsMonitor;
    @Resource
    protected GpuMemoryTempMonitor gpuMemTempMonitor;
    @Resource
    protected GpuHwSlowdownMonitor gpuHwSlowdownMonitor;
    @Resource
    protected GpuSwSlowdownMonitor gpuSwSlowdownMonitor;
    @Resource
    protected GpuPcieMonitor gpuPcieMonitor;
    /**
     * Left empty, so this list form does nothing; batches of configs go through handleTask
     * instead.
     */
    @Override
    public void startTask(List<EndpointMonitorConfig> endpointMonitorConfigs) {

    }

    /**
     * Dispatches one config and returns nothing. Its effect is that the chosen monitor receives
     * the config and is passed to executeMonitorAttrTask along with it. No monitor is used for a
     * disabled config, or for a policy code or event that has no branch.
     */
    @Override
    public void startTask(EndpointMonitorConfig endpointMonitorConfig) {
        log.debug("start MonitorAttrJob config:{}", endpointMonitorConfig);

        // A zero enabled flag stops here, before the event lookup, so a disabled config never
        // reaches any monitor.
        if (endpointMonitorConfig.getEnabled() == 0) {
            return;
        }

        // The config's incident id is mapped back to its Event. Both the policy code switch and
        // the equality checks inside the cases work on this value.
        Event incident = Event.getIncidentById(endpointMonitorConfig.getIncidentId());
        // 根据监控配置调用不同的任务
        String policyCode = incident.getPolicyCode();
        // The policy code chooses the monitor family; for codes shared by several events, the
        // event is compared inside the case. For example, code "GPU_TEMP" with event
        // GPU_SLOWDOWN_TEMP fails the first and third checks and runs only gpuSlowdownTempMonitor.
        switch (policyCode) {
            case "CPU_LOAD":
                // In every branch setConfig comes before executeMonitorAttrTask, so the monitor
                // already holds this config when it is handed over.
                this.cpuLoadMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.cpuLoadMonitor);
                break;
            case "CPU_TEMP":
                // These checks are separate ifs, but an event equals at most one constant, so at
                // most one monitor is used. An event matching neither check falls through to break
                // without any log line.
                if (incident.equals(CPU_TEMP_HIGH)) {
                    this.cpuTempMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.cpuTempMonitor);
                }
                if (incident.equals(CPU_TEMP_FREQ)) {
                    this.cpuTempAndCpuFreqMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.cpuTempAndCpuFreqMonitor);
                }
                break;
            case "MEMORY_LOAD":
                this.memoryOccupyRateMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.memoryOccupyRateMonitor);
                break;
            case "BOARD_TEMP":
                this.boardTempMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.boardTempMonitor);
                break;
            case "DISK_TEMP":
                this.diskTempMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.diskTempMonitor);
                break;
            case "DISK_TOTAL_SPACE":
                this.diskTotalUsageMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.diskTotalUsageMonitor);
                break;
            case "DISK_PARTITION_SPACE":
                this.diskPartitionUsageMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.diskPartitionUsageMonitor);
                break;
            case "GPU_TEMP":
                if (incident.equals(GPU_TEMP_HIGH)) {
                    this.gpuTempMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuTempMonitor);
                }
                if (incident.equals(GPU_SLOWDOWN_TEMP)) {
                    this.gpuSlowdownTempMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuSlowdownTempMonitor);
                }
                if (incident.equals(GPU_SHUTDOWN_TEMP)) {
                    this.gpuShutdownTempMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuShutdownTempMonitor);
                }
                break;
            case "GPU_MEM":
                if (incident.equals(GPU_ECC_ERRORS)) {
                    this.gpuEccErrorsMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuEccErrorsMonitor);
                }
                if (incident.equals(GPU_MEM_TEMP_HIGH)) {
                    this.gpuMemTempMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuMemTempMonitor);
                }
                break;
            case "GPU_CLOCKS":
                if (incident.equals(GPU_HW_SLOWDOWN)) {
                    this.gpuHwSlowdownMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuHwSlowdownMonitor);
                }
                if (incident.equals(GPU_SW_SLOWDOWN)) {
                    this.gpuSwSlowdownMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuSwSlowdownMonitor);
                }
                break;
            // The event check is kept even though this code has one event, so any other event
            // sharing the code is ignored silently. NET_MOBILE works the same way.
            case "GPU_LINK":
                if (incident.equals(GPU_LINK_LIMITED)) {
                    this.gpuPcieMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.gpuPcieMonitor);
                }
                break;
            // The FAN code covers both a plain stall monitor and one that combines CPU temperature
            // with fan stall; the event decides which one runs.
            case "FAN":
                if (incident.equals(FAN_STALL)) {
                    this.fanStopMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.fanStopMonitor);
                }
                if (incident.equals(FAN_STALL_CPU_TEMP_HIGH)) {
                    this.cpuTempAndFanStallMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.cpuTempAndFanStallMonitor);
                }
                break;
            case "BATTERY_LEVEL":
                this.batteryMonitor.setConfig(endpointMonitorConfig);
                executeMonitorAttrTask(endpointMonitorConfig, this.batteryMonitor);
                break;
            case "NET_WIFI":
                if (incident.equals(WIFI_SIGNAL_ABNORMAL)) {
                    this.wifiSignalMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.wifiSignalMonitor);
                }
                if (incident.equals(WIFI_CHANGED)) {
                    this.wifiSignalChangedMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.wifiSignalChangedMonitor);
                }
                break;
            case "NET_MOBILE":
                if (incident.equals(MOBILE_SIGNAL_ABNORMAL)) {
                    this.mobileSignalMonitor.setConfig(endpointMonitorConfig);
                    executeMonitorAttrTask(endpointMonitorConfig, this.mobileSignalMonitor);
                }
                break;
            // Only unknown policy codes reach here. The identifier is logged at debug level and a
            // generic message at warn level.
            default:
                log.debug("Unsupported-{}", endpointMonitorConfig.getReportIncidentIdentifier());
                log.warn("Unsupported task ops.");
                break;
        }
    }


    /**
     * Entry point for a batch of configs. It writes to this job's fields, so the executor and task
     * map from the latest call replace those from any earlier call.
     */
    public void handleTask(List<EndpointMonitorConfig> endpointMonitorConfigs,
                           ScheduledThreadPoolExecutor schedulerExecutor,
                           Map<Event, ApqEndpointMonitorJob.MonitorTask> monitorTasks) {

        try {

            // These are assigned before the loop so they are in place for every doTask call it
            // makes.
            this.schedulerExecutor = schedulerExecutor;
            this.monitorTasks = monitorTasks;

            log.debug("handle MonitorAttrJob configs:{}", endpointMonitorConfigs);

            // For each listed event, only the first config with an equal incident id is used and
            // later duplicates are ignored; StrUtil.equals treats two nulls as equal. For example,
            // configs for CPU_LOAD_HIGH, a second CPU_LOAD_HIGH and DISK_USED_HIGH give two doTask
            // calls, in this list's order.
            this.attrIncidents.forEach(attrIncident ->
                    endpointMonitorConfigs.stream()
                            .filter(config -> StrUtil.equals(attrIncident.getIncidentId(), config.getIncidentId()))
                            .findFirst()
                            .ifPresent(this::doTask)
            );
        } catch (Exception e) {
            // The try wraps the whole loop, so an exception from one doTask is logged here and the
            // remaining events are not handled on this call.
            log.error("handle MonitorAttrJob error.", e);
        }
    }
}
