/*
 * Measures how fast the system clock runs against the host's PTP hardware clocks and raises events
 * when the ratio leaves configured bounds. handleTask keeps only SYSTEM_CLOCK configs and hands
 * them to doTask. startTask caches the NO_PTP_DEV, SYSCLOCK_FAST and SYSCLOCK_SLOW configs, lists
 * PTP devices once, and then either reports that there are none or schedules a periodic task. Each
 * period reads every PTP clock and the system clock in one shell command, compares how far each
 * advanced since the previous reading, and keeps the new reading as the next baseline. The cached
 * configs, device list and previous readings are instance fields shared by startTask and the
 * scheduled task.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description PTP时钟检测器
 */
@Component
public class MonitorSystemJob extends MonitorJob {
    
    private static final Logger log = LoggerFactory.getLogger(MonitorSystemJob.class);
    
    // 常量定义
    private static final String SYS_CLOCK_KEY = "sysClock";
    /**
     * Lists the device nodes matching /dev/ptp*; listPtps splits each output line on spaces to get
     * device paths.
     */
    private static final String PTP_LIST_CMD = "ls /dev/ptp*";
    /**
     * Only configs whose code equals this value survive the filter in handleTask.
     */
    private static final String STRATEGY_CODE = "SYSTEM_CLOCK";
    /**
     * With && each later command runs only if the one before it exits with status zero, and all
     * readings come from a single shell invocation.
     */
    private static final String CONCAT_CMD = " && ";
    
    // 命令模板定义
    private static String CMD_TEMP = "phc_ctl {} get 2>/dev/null |awk '/clock time/ {t=$5} END {print t}'";
    /**
     * Prints epoch seconds with a nanosecond fraction; CMD_TEMP's {} is filled with a device path
     * and its awk keeps the fifth field of the last "clock time" line. Both outputs are parsed
     * with new BigDecimal in getDiff, so they must be plain decimal text.
     */
    private static String SYSCLOCK_CMD = "date +%s.%N";
    
    // 缓存变量
    private Optional<EndpointMonitorConfig> noPtpDevConfig;
    /**
     * These Optionals are assigned only in startTask and read by checkTimeDiff, so they stay null
     * until startTask has passed its early returns.
     */
    private Optional<EndpointMonitorConfig> sysClockFast;
    private Optional<EndpointMonitorConfig> sysClockSlow;
    /**
     * The order of this list fixes how output lines of the combined command map back to devices.
     */
    private List<String> cachedPtps = new ArrayList<>();
    /**
     * Previous readings keyed by device path plus SYS_CLOCK_KEY; an empty map means no baseline
     * has been taken yet.
     */
    private Map<String, String> cachedPtpClocks = new HashMap<>(4);

    /**
     * Stores the executor and task map on the base class fields before filtering, so they are set
     * even when no SYSTEM_CLOCK config exists.
     */
    public void handleTask(List<EndpointMonitorConfig> configs, ScheduledThreadPoolExecutor schedulerExecutor, Map<Event, ApqEndpointMonitorJob.MonitorTask> monitorTasks) {
        try {
            this.schedulerExecutor = schedulerExecutor;
            this.monitorTasks = monitorTasks;
            
            // 筛选系统时钟相关配置
            List<EndpointMonitorConfig> targetConfigs = configs.stream()
                    .filter(config -> StrUtil.equals(STRATEGY_CODE, config.getCode()))
                    .collect(Collectors.toList());
                    
            log.info("handle sysclock monitor configs:{}", configs);
            
            // No SYSTEM_CLOCK config means nothing is scheduled.
            if (CollectionUtil.isEmpty(targetConfigs)) {
                return;
            }
            
            doTask(targetConfigs);
        } catch (Exception e) {
            // Any exception during filtering or scheduling is logged and not rethrown.
            log.error("handle MonitorSystemJob error.", e);
        }
    }

    /**
     * The single-config variant does nothing; all work happens in the list variant below.
     */
    @Override
    protected void startTask(EndpointMonitorConfig config) {}
    
    @Override
    public void startTask(List<EndpointMonitorConfig> configs) {
        log.info("系统时钟检测启动");
        
        // 检查运行环境和配置状态
        if (ApplicationContext.isWindows()) {
            return;
        }
        
        // Returning here leaves the cached Optionals and device list as they were.
        if (configs.stream().allMatch(config -> config.getEnabled() == 0)) {
            return;
        }
        // Disabled configs are left out, so their events are not sent.
        configs = configs.stream().filter(config -> !Objects.equals(config.getEnabled(), 0)).collect(Collectors.toList());

        // 缓存需要使用的事件配置项
        noPtpDevConfig = configs.stream()
                .filter(c -> c.getIncidentId().equals(Event.NO_PTP_DEV.getIncidentId()))
                .findFirst();

        // Each lookup takes the first enabled config with the matching incident id; further
        // duplicates are ignored.
        sysClockFast = configs.stream()
                .filter(c -> c.getIncidentId().equals(Event.SYSCLOCK_FAST.getIncidentId()))
                .findFirst();
                
        sysClockSlow = configs.stream()
                .filter(c -> c.getIncidentId().equals(Event.SYSCLOCK_SLOW.getIncidentId()))
                .findFirst();

        // 获取PTP设备列表
        listPtps();

        // 检查是否有可用的PTP设备
        if (cachedPtps.isEmpty()) {
            // The missing-device event is sent once, at start, and no periodic task is scheduled
            // in this branch.
            if (noPtpDevConfig.isPresent()) {
                eventProcessor.sendEventMessage(noPtpDevConfig.get(), "未检测到异源时钟");
            } else {
                log.warn("未检测到异源时钟事件发生,因配置中无该配置项,不上报事件");
            }
        } else {
            // 获取任务缓存key并执行监测任务
            EndpointMonitorConfig config = configs.get(0);
            log.debug("时钟检测任务缓存使用key：{}", config);
            
            // The first enabled config, whichever event it belongs to, is the key passed to
            // executeMonitorAttrTask.
            executeMonitorAttrTask(config, () -> {
                try {
                    // The first run only records a baseline, so the first comparison happens on
                    // the second run.
                    if (CollectionUtil.isEmpty(cachedPtpClocks)) {
                        cachedPtpClocks = getCurrentTimestamp(cachedPtps);
                        return;
                    }

                    // Example: baseline sysClock 1000.0 and ptp0 500.0, current 1060.3 and 560.0,
                    // gives system advance 60.3 against PTP advance 60.0.
                    Map<String, String> currentTimestamp = getCurrentTimestamp(cachedPtps);
                    try {
                        checkTimeDiff(cachedPtpClocks, currentTimestamp);
                    } finally {
                        // The current readings become the baseline for the next period, also
                        // when this comparison failed.
                        cachedPtpClocks = currentTimestamp;
                    }
                    log.info("时钟检测完成");
                } catch (Exception e) {
                    // A failed period is logged here instead of escaping the task body.
                    log.error("MonitorSoftware error", e);
                }
            });
        }
    }

    /**
     * 检查时钟差异并发送相应事件
     *
     * @param cachedPtpClocks  缓存的时钟时间
     * @param currentTimestamp 当前时钟时间
     */
    private void checkTimeDiff(Map<String, String> cachedPtpClocks, Map<String, String> currentTimestamp) {
        // How far the system clock advanced between the two readings.
        BigDecimal baseDiff = getDiff(cachedPtpClocks, currentTimestamp, SYS_CLOCK_KEY);
        BigDecimal total = BigDecimal.ZERO;

        int count = 0;

        // Iterates the cached device list, not the map keys; a device missing from the current
        // reading is skipped and not counted in the average.
        for (String key : cachedPtps) {
            if (!currentTimestamp.containsKey(key)) {
                log.error("警告: 键 " + key + " 在 currentTimestamp 中不存在");
                continue;
            }
            BigDecimal currDiff = getDiff(cachedPtpClocks, currentTimestamp, key);
            total = total.add(currDiff);
            log.debug("计算设备{} 时差：{}, 总差值:{}", key, currDiff, total);
            count++;
        }
        // Example: advances 60.0 and 60.2 give total 120.2, count 2, average 60.100000.
        BigDecimal avgDiff = total.divide(BigDecimal.valueOf(count), 6, RoundingMode.HALF_UP);
        BigDecimal percentage = calculateDeviation(baseDiff, avgDiff);

        log.info("系统时钟流差: {} ptp设备时钟流差平均值:{}，计算得百分比：{}", baseDiff, avgDiff, percentage);
        
        // 检查时钟快慢并发送事件
        if (sysClockFast.isPresent()) {
            // Example: threshold 0.3 gives a bound of 100.3, so a percentage of 100.5 sends the
            // fast event.
            if (percentage.doubleValue() > sysClockFast.get().getThresholdValue() + 100) {
                eventProcessor.sendEventMessage(sysClockFast.get(), StrUtil.format("本监测周期内，系统时钟比对PTP时钟快 {}%", percentage));
            }
        } else {
            log.warn("检测到时钟快事件,因配置中无该配置项,不上报事件");
        }
        
        if (sysClockSlow.isPresent()) {
            // The same +100 offset applies; with threshold -0.3 the bound is 99.7, so a percentage
            // of 99.6 sends the slow event.
            if (percentage.doubleValue() < sysClockSlow.get().getThresholdValue() + 100) {
                eventProcessor.sendEventMessage(sysClockSlow.get(), StrUtil.format("本监测周期内，系统时钟比对PTP时钟慢 {}%", percentage));
            }
        } else {
            log.warn("检测到时钟慢事件发生,因配置中无该配置项,不上报事件");
        }
    }

    /**
     * 计算两次时间差值
     */
    private static BigDecimal getDiff(Map<String, String> old, Map<String, String> cur, String key) {
        // A value that does not parse throws NumberFormatException; in the scheduled task it
        // reaches the outer catch after the finally has replaced the baseline.
        BigDecimal oldValue = new BigDecimal(old.get(key));
        BigDecimal currentValue = new BigDecimal(cur.get(key));
        return currentValue.subtract(oldValue);
    }

    /**
     * 使用拼接命令批量获取PTP时钟数据
     *
     * @param cachedPtps PTP设备列表
     * @return 包含各设备当前时钟的Map
     */
    private Map<String, String> getCurrentTimestamp(List<String> cachedPtps) {
        // Holds one trimmed reading per readable device plus the system clock under SYS_CLOCK_KEY.
        Map<String, String> result = new HashMap<>(4);
        StringBuffer cmdStr = new StringBuffer();
        
        // 构建命令
        if (!cachedPtps.isEmpty()) {
            // With ptp0 and ptp1 this builds "phc_ctl /dev/ptp0 … && date +%s.%N && phc_ctl
            // /dev/ptp1 …", so the system clock is read right after the first device.
            for (int i = 0; i < cachedPtps.size(); i++) {
                if (i == 0) {
                    cmdStr.append(StrUtil.format(CMD_TEMP, cachedPtps.get(i)));
                    cmdStr.append(CONCAT_CMD);
                    cmdStr.append(SYSCLOCK_CMD);
                } else {
                    cmdStr.append(CONCAT_CMD);
                    cmdStr.append(StrUtil.format(CMD_TEMP, cachedPtps.get(i)));
                }
            }
            
            log.info("使用命令行：{} 获取时钟数据", cmdStr);
            List<String> ptpTime = CommandExecutionUtil.executeLinuxCommand(cmdStr.toString());
            log.debug("结果：{} ,size：{}", ptpTime, ptpTime.size());
            
            // 解析结果
            if (CollectionUtil.isNotEmpty(ptpTime)) {
                // Output lines map as follows: line 0 is the first device, line 1 is the system
                // clock, and line i (i >= 2) is device i-1. Each command prints exactly one line;
                // a device that cannot be read prints an empty one and is left out.
                for (int i = 0; i < ptpTime.size(); i++) {
                    String time = ptpTime.get(i);
                    // Skipping a blank line still advances i, so later lines keep their mapping.
                    if (StrUtil.isBlank(time)) {
                        continue;
                    }
                    if (i == 0) {
                        result.put(cachedPtps.get(i), StrUtil.trim(time));
                    } else if (i == 1) {
                        result.put(SYS_CLOCK_KEY, StrUtil.trim(time));
                    } else {
                        result.put(cachedPtps.get(i - 1), StrUtil.trim(time));
                    }
                }
                log.info("获取到数据：{}", result);
            } else {
                log.warn("未获取到数据");
            }
        } else {
            log.warn("PTP设备列表为空,无异源时钟");
            // With no devices only the system clock is read, and its first line is stored
            // untrimmed.
            List<String> ptpTime = CommandExecutionUtil.executeLinuxCommand(SYSCLOCK_CMD);
            if (CollectionUtil.isNotEmpty(ptpTime)) {
                result.put(SYS_CLOCK_KEY, ptpTime.get(0));
            }
        }
        
        return result;
    }

    /**
     * 获取PTP设备列表
     *
     * @return ptp设备列表
     */
    private List<String> listPtps() {
        List<String> results = CommandExecutionUtil.executeLinuxCommand(PTP_LIST_CMD);
        log.info("PTP设备列表：{}", results);
        
        List<String> ptpList = new ArrayList<>();
        // Empty output leaves cachedPtps unchanged; nonempty output replaces it, even with an
        // empty list if every line was blank.
        if (!results.isEmpty()) {
            for (String result : results) {
                if (!StrUtil.equals(StrUtil.trim(result), "")) {
                    ptpList.addAll(StrUtil.split(result, " "));
                }
            }
            
            cachedPtps = ptpList;
            log.info("缓存ptp设备列表：{}", cachedPtps);
            return cachedPtps;
        }
        
        // startTask ignores this return value and reads cachedPtps directly.
        return new ArrayList<>();
    }

    /**
     * 计算时钟偏差百分比
     *
     * @param baseDiff 基准偏差
     * @param avgDiff  平均偏差
     * @return 偏差百分比
     */
    private static BigDecimal calculateDeviation(BigDecimal baseDiff, BigDecimal avgDiff) {
        // 检查除零
        if (avgDiff.compareTo(BigDecimal.ZERO) == 0) {
            // PTP clocks that did not advance give no rate to compare: 100.0 (no deviation) is
            // returned, so neither the fast nor the slow check fires. A system clock that did
            // not advance gives 0.0 below, a slow clock.
            return BigDecimal.valueOf(100.0).setScale(1, RoundingMode.HALF_UP);
        }
        
        // 计算百分比偏差
        BigDecimal percentage = baseDiff
                .divide(avgDiff, 6, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(1, RoundingMode.HALF_UP);
        
        // Example: 60.3 / 60.0 = 1.005000, times 100 = 100.5000000, rounded to one decimal gives
        // 100.5.
        return percentage;
    }
}
