/*
 * Samples per-core timer interrupt counters from /proc/interrupts and compares each core's
 * increase against the kernel tick rate read from CONFIG_HZ. startTask picks the high-rate and
 * zero-interrupt event configs, then hands executeMonitorAttrTask a closure. Each time the closure
 * executes, it reads the tick rate and the current counts, and from the second sample on it
 * divides each core's increase by (elapsed seconds × tick rate). A ratio above the threshold sends
 * the high-rate event for that core, and a zero increase on every core sends the zero-interrupt
 * event. lastCounts and lastInterruptTime carry the previous sample between executions, so the
 * first execution only records a baseline.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.monitor.MonitorJob;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CPU中断检测
 */
@Component
public class CpuInterruptMonitor extends MonitorJob {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(CpuInterruptMonitor.class);

    // 命令行中断检测命令
    private final static String GET_INTER_CMD = "grep 'LOC\\|arch_timer' /proc/interrupts";

    /**
     * Fallback source of the tick rate, read from the compressed kernel config; getInterruptBases
     * uses it only when the /boot command returns no lines at all.
     */
    private final static String GET_INTER_BASE_JETSON_CMD = "zcat /proc/config.gz | grep 'CONFIG_HZ='"; // CPU中断基准频率

    /**
     * First-choice source of the tick rate: the config file for the running kernel under /boot.
     */
    private final static String GET_INTER_BASE_CMD = "grep 'CONFIG_HZ=' /boot/config-$(uname -r)"; // CPU中断基准频率

    // 保存上次CPU时钟中断计数的映射表
    private Map<String, Long> lastCounts = new HashMap<>();

    /**
     * Epoch milliseconds of the previous sample. It is assigned in the same step as lastCounts, so
     * it is always set whenever lastCounts is non-empty.
     */
    private Long lastInterruptTime;

    /**
     * Config for the high-rate event. get() is called on it without a presence check once a delta
     * is computed, so the list given to startTask must contain this incident.
     */
    private Optional<EndpointMonitorConfig> cpuInterruptHigh;

    /**
     * Config for the zero-interrupt event. Like cpuInterruptHigh, it is read with an unchecked
     * get(), but only when every core shows a zero increase.
     */
    private Optional<EndpointMonitorConfig> noCpuInterrupt;

    @Override
    public void startTask(List<EndpointMonitorConfig> endpointMonitorConfigs) {
        log.debug("CpuInterruptMonitor-run");
        // Nothing is scheduled on Windows, because the grep and /proc commands below need Linux.
        if (ApplicationContext.isWindows()) {
            return;
        }
        // Skips scheduling only when every config is disabled (enabled == 0); a single enabled
        // config runs both checks. An empty list also returns here, because allMatch on an empty
        // stream is true.
        if (endpointMonitorConfigs.stream().allMatch(config -> config.getEnabled() == 0)) {
            return;
        }

        cpuInterruptHigh = endpointMonitorConfigs.stream()
                .filter(c -> c.getIncidentId().equals(Event.CPU_INTERRUPT_HIGH.getIncidentId()))// P0802001
                .findFirst();
        noCpuInterrupt = endpointMonitorConfigs.stream()
                .filter(c -> c.getIncidentId().equals(Event.CPU_INTERRUPT_ZERO.getIncidentId()))// P0802002
                .findFirst();
        // Only the first config is handed to executeMonitorAttrTask. The list is known to be
        // non-empty at this point, because of the check above.
        EndpointMonitorConfig config = endpointMonitorConfigs.get(0);
        log.info("CPU中断检测任务缓存使用key：{}",config);

        // The closure reads and replaces the instance fields lastCounts and lastInterruptTime, so
        // each execution compares against the one before it.
        executeMonitorAttrTask(config, () -> {
            try {
                // 获取当前中断基准
                Integer interruptBases = getInterruptBases();

                // 获取当前CPU时钟中断计数
                Map<String, Long> interruptCounts = getInterruptCounts();
                // The timestamp is taken after the counts are read and becomes the next baseline
                // time.
                long current = DateUtil.current();
                log.info("CPU中断检测开始，当前时间：{},基准值:{}, 当前中断数：{} 上次中断数：{}", DateUtil.date(current), interruptBases, interruptCounts, lastCounts);
                // 如果不是首次运行，计算差值
                if (!lastCounts.isEmpty()) {

                    // Elapsed milliseconds since the previous sample. A non-positive gap skips
                    // both checks, but the baseline is still replaced below.
                    long diff = current - lastInterruptTime; // 间隔时间
                    if (diff > 0) {

                        // The core count comes from the previous sample's keys, so the all-zero
                        // alarm requires the zero tally to match the number of keys seen last
                        // time.
                        int cpuNum = lastCounts.size(); // CPU核心数量
                        AtomicInteger interruptZero = new AtomicInteger(0); // CPU中断数为0的核心数量
                        // Whole seconds, rounded half-up. For example, 30,400 ms gives 30.
                        BigDecimal timeStep = BigDecimal.valueOf(diff).divide(BigDecimal.valueOf(1000),0, BigDecimal.ROUND_HALF_UP); // 间隔时间步长
                        // Expected ticks for the interval. For example, 30 s × 250 Hz gives 7,500.
                        BigDecimal baseInterrupt = timeStep.multiply(BigDecimal.valueOf(interruptBases)); // 定时器中断频率基准值

                        // 高频值阈值
                        Double thresholdValue = cpuInterruptHigh.get().getThresholdValue();
                        log.info("CPU CORE num:{}, 时间间隔 diff:{} ms , timeStep:{}, 基准值 baseInterrupt:{}, 阈值 thresholdValue:{}",
                                cpuNum,diff, timeStep.doubleValue(), baseInterrupt.longValue(), thresholdValue);

                        // 计算每个CPU核心的中断差值
                        interruptCounts.forEach((k,v) -> {
                            // Keys absent from the previous sample are logged and skipped, and
                            // they add nothing to the zero tally.
                            Long lastCount = lastCounts.get(k);
                            if (lastCount != null) {

                                // Counter increase for this key between the two samples.
                                long interruptDiff = v - lastCount; // 间隔时间内的中断差值

                                // 中断频率与基准值的比值
                                BigDecimal calcValue = BigDecimal.valueOf(interruptDiff).divide(baseInterrupt,2, BigDecimal.ROUND_HALF_UP);
                                log.debug("在间隔{}ms 期间{} 中断差 {}",diff,k,interruptDiff);
                                // Example: an increase of 15,000 over 7,500 expected gives a ratio
                                // of 2.00. That exceeds a threshold of 1.5, so one event is sent
                                // for this core.
                                if (calcValue.doubleValue() - thresholdValue > 0) {
                                    log.info("P0802001- CPU定时器中断频率过高 calcValue:{},thresholdValue:{}", calcValue, thresholdValue);

                                    // Turns the ratio into a percentage with two decimals, so 2.00
                                    // becomes 200.0 in the message.
                                    double percent =calcValue.multiply(BigDecimal.valueOf(100)).divide(BigDecimal.ONE,2, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    eventProcessor.sendEventMessage(cpuInterruptHigh.get(), StrUtil.format("本监测周期内，CPU核心{}定时器中断频率与基准值比值{}%",k,percent));
                                }else {

                                    // Only cores at or below the threshold are tested for zero, so
                                    // a core adds to the tally only when its counter did not move.
                                    if (interruptDiff==0) {
                                        log.info(" {} 定时器中断数为0 ",k);
                                        interruptZero.getAndIncrement();
                                    }

                                }
                            }else {
                                log.warn("lastCount {} not record ",k);
                            }

                        });

                        // Sends at most one zero-interrupt event per execution, and only when
                        // every previous-sample key had a zero increase.
                        if (interruptZero.get()==cpuNum) {
                            log.info("P0802002- CPU定时器中断数为0 ");
                            eventProcessor.sendEventMessage(noCpuInterrupt.get(),"本监测周期内，未检测到CPU定时器中断");
                        }

                    }


                }

                // 更新上次CPU时钟中断计数的映射表
                lastCounts = interruptCounts;
                // If the counts came back empty, lastCounts becomes empty, and the next execution
                // again only records a baseline.
                lastInterruptTime = current;
                log.info("  CPU中断检测完成");

            } catch (Exception e) {
                // 捕获异常并记录错误日志
                log.error("CpuInterruptMonitor error", e);
            }
        });
    }


    /**
     * Returns the first line from the /boot config matching CONFIG_HZ=. The compressed config is
     * tried only when the first command produces no lines, so lines without a match give null
     * without any fallback. The method also returns null when neither source matches.
     */
    private Integer getInterruptBases() {
        List<String> results = CommandExecutionUtil.executeLinuxCommand(GET_INTER_BASE_CMD);
        if (!results.isEmpty()) {
            log.info("results:{}",results);
            for (int i = 0; i < results.size(); i++) {
                String result = results.get(i);
                if (result.matches("^CONFIG_HZ=.*")) {
                    log.info("matches-result:{}", result);
                    return processBaseData(result);
                }
            }
        }else {

            results = CommandExecutionUtil.executeLinuxCommand(GET_INTER_BASE_JETSON_CMD);
            if (!results.isEmpty()) {
                log.info("jetson-results:{}",results);
                for (int i = 0; i < results.size(); i++) {
                    String result = results.get(i);
                    if (result.matches("^CONFIG_HZ=.*")) {
                        log.info("jetson-matches-result:{}", result);
                        return processBaseData(result);
                    }
                }
            }

        }
        return null;
    }

    /**
     * Parses the text after CONFIG_HZ= as an int, so "CONFIG_HZ=250" gives 250. A non-numeric tail
     * throws NumberFormatException, which the task's catch logs.
     */
    private static int processBaseData(String result){
        String[] parts = result.trim().split("CONFIG_HZ=");
        int baseFreq = Integer.parseInt(parts[1]);
        return baseFreq;
    }

    /**
     * 获取CPU时钟中断计数
     *
     * @return 包含CPU时钟中断计数的映射表
     */
    private Map<String, Long> getInterruptCounts() {
       // Empty command output gives an empty map, which the caller treats as having no baseline.
       List<String> results= CommandExecutionUtil.executeLinuxCommand(GET_INTER_CMD);
        log.debug("使用cmd {} 获取CPU中断：{}",GET_INTER_CMD, results);
        Map<String, Long> resultsMap = new HashMap<>();
        if(! results.isEmpty()) {
            for (String result : results) {
                processLine(result,resultsMap);
            }
            return resultsMap;
        }
        return new HashMap<>(); // 若无CPU时钟中断计数信息，则返回空的映射表
    }

    /**
     * Scans the tokens after the IRQ label and stores each numeric one under "CPU" plus its token
     * index, stopping at the first non-number after the run of numbers. For example, "LOC: 100 200
     * Local timer interrupts" gives CPU1=100 and CPU2=200. When both the LOC and arch_timer lines
     * match, the later line overwrites the keys written by the earlier one.
     */
    private void processLine(String line,Map<String, Long> resultsMap) {

        // 分割每行的各个部分
        String[] parts = line.trim().split("\\s+");

        // 提取 IRQ 编号
        String irq = parts[0].replace(":", "");

        // 遍历数字部分
        boolean inNumberSection = false;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];

            // 检查是否为数字
            if (part.matches("\\d+")) {
                // The key is the token position, so the first count after the label becomes CPU1.
                resultsMap.put("CPU" + i, Long.parseLong(part));
                inNumberSection = true;
            } else if (inNumberSection) {
                // 如果已经遇到数字部分，并且当前不是数字，退出遍历
                break;
            }
        }

        // 输出结果
        log.info("irq:{} , resultsMap:{}", irq, resultsMap);

    }

    /**
     * The single-config overload does nothing here; this monitor is driven through the list
     * overload.
     */
    @Override
    protected void startTask(EndpointMonitorConfig monitorConfig) {

    }
}
