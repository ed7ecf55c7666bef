/*
 * Starts or stops the shared USB-change monitor according to the latest monitor configs. Each call
 * keeps only the configs whose code is USB_CHANGE. If any of them is enabled and no Future is
 * cached under the USB key of EventApplicationContext's trigger monitor map, it submits a task to
 * the trigger executor that runs the usbStatusMonitor monitor, then caches the returned Future. If
 * none is enabled and a Future is cached, it cancels that Future, stops the monitor and drops the
 * cache entry. Each change event is matched to an enabled config by incidentId and sent through
 * EventProcessor as an EventMessage.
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
public class USBMonitorHandler implements TriggerMonitorHandler{

    private static final Logger log = LoggerFactory.getLogger(USBMonitorHandler.class);

    @Resource
    private ThreadPoolTaskExecutor triggerEventMonitorExecutor;

    @Qualifier("usbStatusMonitor") // 指定注入名为 "usbStatusMonitor" 的 IDevChangeMonitor 实例
    @Autowired
    private IDevChangeMonitor iDevChangeMonitor;// 触发器 监测 USB 是否插入

    @Resource
    protected EventProcessor eventProcessor;
    /**
     * The configs of the latest call: a running monitor's callback reads them here, so a disable
     * or an edit takes effect without a restart.
     */
    private volatile List<EndpointMonitorConfig> confs;

    @Override
    public void handleMonitorTask(List<EndpointMonitorConfig> configs) {
        // Only configs whose code is exactly USB_CHANGE are kept, and this list is what the
        // running callback reads. An empty list means no config is enabled, so the call takes the
        // stop branch.
        confs = configs.stream().filter(c -> c.getCode().equals("USB_CHANGE")).collect(Collectors.toList());
        // Monitoring is wanted if any kept config has enabled equal to 1. For example, two USB
        // configs with enabled 0 and 1 give true, while an empty list gives false.
        boolean enabled = confs.stream().anyMatch(c -> c.getEnabled().equals(1));

        // The cached Future, looked up by the DevChangeEnum.USB name, is the only record here that
        // a USB monitor has been submitted.
        Future<?> future = EventApplicationContext.getTriggerEventMonitors().get(DevChangeEnum.USB.name());

        if(enabled){
            log.info("USB监测配置启用，检测是否未启用 ：{}", future == null);
            // 未启用
            if(future == null) {
                // The monitor runs on a pool thread, so this call returns without waiting for it.
                // The Future from submit is what the stop branch later cancels.
                Future<?> submit = triggerEventMonitorExecutor.submit(() -> {
                    iDevChangeMonitor.startMonitor(DevChangeEnum.USB, (changeEvent) -> {
                        // 插入和拔出都会回调，找到当前对应的 config 触发事件
                        log.debug("USB插拔监测触发事件：{},config：{}", changeEvent, confs);
                        // Reads the configs of the latest call, so edits made while monitoring
                        // stays enabled are seen here. An event whose incidentId matches no enabled
                        // config is dropped; otherwise the first match is used.
                        confs.stream().filter(c -> c.getIncidentId().equals(changeEvent.getIncidentId()) && c.getEnabled().equals(1)).findFirst().ifPresent(c -> {
                            // 触发信息上报
                            EventMessage eventMessage = EventMessage.builder()
                                    .requestId(c.getId())
                                    .methodName(c.getCode())// EventMessage的方法名称携带code
                                    .params(EventMessage.EventMessageDetail.builder()
                                            .incidentId(changeEvent.getIncidentId())
                                            .reportIncidentName(c.getReportIncidentName())
                                            .reportIncidentLevel(c.getReportIncidentLevel())
                                            .reportIncidentType(c.getReportIncidentType())
                                            .reportIncidentSubType(c.getReportIncidentSubType())
                                            .reportIncidentClass(c.getReportIncidentClass())
                                            .outlierDesc(changeEvent.getChangeDevDesc())
                                            .actionType("记录")
                                            .result("success").build().init())
                                    .build();
                            // The message takes its requestId from the config id and carries the
                            // config's report fields plus the event's incidentId and description.
                            eventProcessor.sendEvent(eventMessage);
                        });
                        // The callback's Function type needs a return value, and null is returned
                        // whether or not a config matched.
                        return null;
                    });
                });
                log.info("提交USB监测，放入缓存");
                // The Future is cached right after submit, so the next call with an enabled config
                // finds it and does not submit a second monitor.
                EventApplicationContext.getTriggerEventMonitors().put(DevChangeEnum.USB.name(), submit);
            }

        }else {
            log.info("USB监测停用，检测是否已启用 ：{}", future != null);
            // 已启用
            if(future != null) {
                // 停用
                future.cancel(true);
                // cancel(true) may interrupt the pool thread, and stopMonitor also ends the
                // monitor's own loop. The entry is then removed, so a later enable submits a fresh
                // monitor.
                iDevChangeMonitor.stopMonitor(DevChangeEnum.USB);
                EventApplicationContext.getTriggerEventMonitors().remove(DevChangeEnum.USB.name());
                log.info("USB监测停用，移除缓存");

            }

        }
    }

    @Override
    public String getType() {
        // This type string matches the code that handleMonitorTask filters configs on.
        return "USB_CHANGE";
    }
}
