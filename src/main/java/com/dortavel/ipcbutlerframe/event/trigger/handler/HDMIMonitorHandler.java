/*
 * Starts and stops the HDMI (display) plug monitor according to the HDMI_CHANGE configs it
 * receives. The running monitor is tracked as a Future in the shared trigger-monitor map under the
 * DISPLAY name, and that entry's presence is the only "running" flag this class checks. An enabled
 * config with no entry submits a pool task that calls startMonitor with a callback. No enabled
 * config together with an existing entry cancels the task, stops the watch and removes the entry.
 * A running monitor is never restarted: its callback reads the latest configs through the volatile
 * confs field.
 */
package com.dortavel.ipcbutlerframe.event.trigger.handler;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.trigger.TriggerMonitorHandler;

import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class HDMIMonitorHandler implements TriggerMonitorHandler {
    private static final Logger log = LoggerFactory.getLogger(HDMIMonitorHandler.class);
    @Resource
    private ThreadPoolTaskExecutor triggerEventMonitorExecutor;
    @Qualifier("hdmiStatusMonitor")
    @Autowired
    private IDevChangeMonitor iDevChangeMonitor;
    @Resource
    protected EventProcessor eventProcessor;
    /**
     * The configs of the latest call: a running monitor's callback reads them here, so a disable
     * or an edit takes effect without a restart.
     */
    private volatile List<EndpointMonitorConfig> confs;

    @Override
    public void handleMonitorTask(List<EndpointMonitorConfig> configs) {
        // 处理 HDMI 插拔监测任务
        confs = configs.stream()
                .filter(c -> c.getCode().equals("HDMI_CHANGE"))
                .collect(Collectors.toList());
        // Enabled means at least one config has enabled == 1. With configs {A: 0, B: 1} the
        // monitor runs, but only B's incident is reported. An empty list counts as disabled.
        boolean enabled =  confs.stream().anyMatch(c -> c.getEnabled().equals(1));
        // The entry is shared with every other place that uses the DISPLAY name in
        // EventApplicationContext.
        Future<?> future = EventApplicationContext.getTriggerEventMonitors().get(DevChangeEnum.DISPLAY.name());
        if (enabled){
            // HDMI 监测配置启用，未启动时启动监测
            log.info("HDMI监测配置启用，检测是否未启用 ：{}", future == null);
            // An already running monitor is left as is; its callback reads the configs of the
            // latest call.
            if (future == null){
                // The monitor runs on the trigger pool instead of the caller's thread. The
                // callback is given to startMonitor and invoked for each DevChange it reports.
                Future<?> submit = triggerEventMonitorExecutor.submit(() -> {
                    // 监测 HDMI 插拔事件
                    iDevChangeMonitor.startMonitor(DevChangeEnum.DISPLAY, (changeEvent) -> {
                        // confs is read on each event, not captured at submit time, so edits made
                        // by later calls are seen.
                        log.debug("HDMI插拔监测触发事件：{},config：{}",changeEvent ,confs);
                        // Only enabled configs report; a disabled one stays silent while another
                        // enabled one keeps the monitor running.
                        confs.stream()
                                .filter(c -> c.getIncidentId().equals(changeEvent.getIncidentId()))
                                .filter(c -> c.getEnabled().equals(1))
                                .findFirst().ifPresent(c -> {
                                    // The event takes its request id and method name from the
                                    // matching config and its report fields from the config. The
                                    // outlier description comes from the change itself.
                                    EventMessage eventMessage = EventMessage.builder()
                                            .requestId(c.getId())
                                            .methodName(c.getCode())
                                            .params(EventMessage.EventMessageDetail.builder()
                                                    .incidentId(changeEvent.getIncidentId())
                                                    .reportIncidentName(c.getReportIncidentName())
                                                    .reportIncidentLevel(c.getReportIncidentLevel())
                                                    .reportIncidentType(c.getReportIncidentType())
                                                    .reportIncidentSubType(c.getReportIncidentSubType())
                                                    .reportIncidentClass(c.getReportIncidentClass())
                                                    .outlierDesc(changeEvent.getChangeDevDesc())
                                                    .actionType("记录")
                                                    .result("success")
                                                    .build().init())
                                            .build();
                                    eventProcessor.sendEvent(eventMessage);
                                });
                        // The callback is a Function<DevChange, Void>, so null is its only
                        // possible return value.
                        return null;
                    });
                });
                // 加入监听缓存
                log.info("提交HDMI监测，放入缓存");
                // The entry is stored right after submission, so the next call sees the monitor as
                // running and does not submit a second one.
                EventApplicationContext.getTriggerEventMonitors().put(DevChangeEnum.DISPLAY.name(), submit);
            }
        }else {
            // HDMI 监测，当前是启动状态，需要停用监测
            log.info("HDMI监测停用，检测是否已启用 ：{}", future != null);
            if (future != null){
                // cancel(true) interrupts the pool task, stopMonitor stops the DISPLAY watch in
                // the monitor itself, and removing the entry lets a later enabled call start
                // afresh.
                future.cancel(true);
                iDevChangeMonitor.stopMonitor(DevChangeEnum.DISPLAY);
                EventApplicationContext.getTriggerEventMonitors().remove(DevChangeEnum.DISPLAY.name());
                log.info("HDMI监测停用，移除缓存");
            }
        }
    }

    @Override
    public String getType() {
        // This key must contain the config code "HDMI_CHANGE" for the dispatcher's substring match
        // to route those configs here.
        return "HDMI_CHANGE";
    }
}
