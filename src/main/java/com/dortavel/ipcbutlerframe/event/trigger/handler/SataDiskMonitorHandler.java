/*
 * Controls the SATA disk plug monitor from the SATA_CHANGE configs it receives, using the same
 * pattern as the HDMI handler. The Future of the running pool task is kept in the shared
 * trigger-monitor map under the SATA_CHANGE name. Any enabled config starts the monitor if no
 * entry exists. With none enabled, an existing entry is cancelled, the watch is stopped and the
 * entry is removed. A live monitor keeps running across calls, and its callback reads the volatile
 * confs field, so each call's configs apply to the next event.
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
public class SataDiskMonitorHandler implements TriggerMonitorHandler  {
    private static final Logger log = LoggerFactory.getLogger(SataDiskMonitorHandler.class);
    @Resource
    private ThreadPoolTaskExecutor triggerEventMonitorExecutor;

    @Qualifier("sataDiskMonitor")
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
        // 筛选 SATA_CHANGE 监测配置
        confs = configs.stream()
                .filter(c -> c.getCode().equals("SATA_CHANGE"))
                .collect(Collectors.toList());
        // A single config with enabled == 1 is enough to keep the monitor up. An empty or
        // all-disabled list leads to the stop branch.
        boolean enabled =  confs.stream().anyMatch(c -> c.getEnabled().equals(1));
        // A present entry is taken to mean a monitor was submitted by an earlier call and not yet
        // stopped.
        Future<?> future = EventApplicationContext.getTriggerEventMonitors().get(DevChangeEnum.SATA_CHANGE.name());
        if (enabled){
            // sataDisk监测配置启用，未启动时启动监测
            log.info("sataDisk监测配置启用，检测是否未启用 ：{}", future == null);
            // A running monitor is not restarted; its callback reads the configs of the latest
            // call.
            if (future == null){
                // The task runs startMonitor on the trigger pool. Its callback turns each SATA
                // change into an event for the first enabled config with the same incident id.
                Future<?> submit = triggerEventMonitorExecutor.submit(() -> {
                    // 监测 sataDisk插拔事件
                    iDevChangeMonitor.startMonitor(DevChangeEnum.SATA_CHANGE, (changeEvent) -> {
                        // The field is read again on each event, so configs set by later
                        // handleMonitorTask calls apply without resubmitting.
                        log.debug("sataDisk插拔监测触发事件：{},config：{}",changeEvent ,confs);
                        // Only enabled configs report; a disabled one stays silent while another
                        // enabled one keeps the monitor running.
                        confs.stream()
                                .filter(c -> c.getIncidentId().equals(changeEvent.getIncidentId()))
                                .filter(c -> c.getEnabled().equals(1))
                                .findFirst().ifPresent(c -> {
                                    // The requestId and methodName come from the config's id and
                                    // code. The incident id and outlier description come from the
                                    // change.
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
                        // Null is the only value a Function returning Void can give.
                        return null;
                    });
                });
                // 加入监听缓存
                log.info("提交sataDisk监测，放入缓存");
                // Recording the Future is what stops a later enabled call from submitting a second
                // SATA monitor.
                EventApplicationContext.getTriggerEventMonitors().put(DevChangeEnum.SATA_CHANGE.name(), submit);
            }
        }else {
            // sataDisk监测，当前是启动状态，需要停用监测
            log.info("sataDisk监测停用，检测是否已启用 ：{}", future != null);
            if (future != null){
                // The task is interrupted first, then the SATA_CHANGE watch is stopped, then the
                // entry is dropped so that a future enable starts from scratch.
                future.cancel(true);
                iDevChangeMonitor.stopMonitor(DevChangeEnum.SATA_CHANGE);
                EventApplicationContext.getTriggerEventMonitors().remove(DevChangeEnum.SATA_CHANGE.name());
                log.info("sataDisk监测停用，移除缓存");
            }
        }
    }

    @Override
    public String getType() {
        // The dispatcher routes a config here when this key contains its code, so "SATA_CHANGE"
        // configs arrive here.
        return "SATA_CHANGE";
    }
}
