/*
 * Runs the network plug monitor for the configs whose incident id appears in the configured
 * network-monitor event list. Unlike the HDMI and SATA handlers, it restarts on every enabled
 * call. Any running NET_ETH task is cancelled, stopped and removed from the shared trigger-monitor
 * map, and a new pool task is submitted whose callback closes over this call's filtered list. When
 * no selected config is enabled, the running monitor is stopped and its entry removed. The type
 * key lists three codes, so the dispatcher routes all of them here.
 */
package com.dortavel.ipcbutlerframe.event.trigger.handler;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.api.config.ApqProperties;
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
public class NetStatusMonitorHandler implements TriggerMonitorHandler  {
    private static final Logger log = LoggerFactory.getLogger(NetStatusMonitorHandler.class);
    @Resource
    private ThreadPoolTaskExecutor triggerEventMonitorExecutor;
    /**
     * Supplies the incident ids that count as network events. Selection is by incident id, not by
     * config code.
     */
    @Autowired
    private ApqProperties apqProperties;
    @Qualifier("networkStatusMonitor")
    @Autowired
    private IDevChangeMonitor iDevChangeMonitor;
    @Resource
    protected EventProcessor eventProcessor;

    @Override
    public void handleMonitorTask(List<EndpointMonitorConfig> configs) {
        // 网路监测配置中 events 确定网络监测事件
        List<EndpointMonitorConfig> ethConf = configs.stream()
                .filter(c -> apqProperties.getNetMonitorEvents().contains(c.getIncidentId()))
                .collect(Collectors.toList());
        // True when any selected config has enabled == 1. If the event list matches no incoming
        // config, the list is empty and the branch below stops the monitor.
        boolean enabled =  ethConf.stream().anyMatch(c -> c.getEnabled().equals(1));
        // The running network monitor is tracked under the NET_ETH name only, whichever of the
        // three routed codes the configs carry.
        Future<?> future = EventApplicationContext.getTriggerEventMonitors().get(DevChangeEnum.NET_ETH.name());
        if (enabled){
            // 网路监测启用，已启动时先停用再按新配置启动
            log.info("网路监测启用，检测是否未启用 ：{}", future == null);
            // ethConf is captured by the callback rather than kept in a field, so a running
            // monitor cannot see new configs. Restarting is how a changed config set takes effect.
            if (future != null) {
                future.cancel(true);
                iDevChangeMonitor.stopMonitor(DevChangeEnum.NET_ETH);
                EventApplicationContext.getTriggerEventMonitors().remove(DevChangeEnum.NET_ETH.name());
                // Clearing the local reference makes the following check start a new monitor in
                // the same call.
                future = null;
                log.info("网路监测停用，重新配置");
            }
            if (future == null){
                // The pool thread calls startMonitor for NET_ETH with a callback that reports
                // matching enabled configs.
                Future<?> submit = triggerEventMonitorExecutor.submit(() -> {
                    // 监测 网络插拔事件
                    iDevChangeMonitor.startMonitor(DevChangeEnum.NET_ETH, (changeEvent) -> {
                        log.info("网络插拔监测触发事件：{},config：{}", changeEvent, ethConf);
                        // The first config with the change's incident id and enabled == 1 is
                        // reported. A disabled config with that id produces no event.
                        ethConf.stream()
                                .filter(c -> c.getIncidentId().equals(changeEvent.getIncidentId()))
                                // 只处理启用的配置
                                .filter(c -> c.getEnabled().equals(1))
                                .findFirst().ifPresent(c -> {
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
                                    log.info("网络插拔事件：{}，按配置：{} 发送事件：{}", changeEvent, c,eventMessage);
                                    eventProcessor.sendEvent(eventMessage);
                                });
                        // This satisfies the Void return type of the callback.
                        return null;
                    });
                });
                // 加入监听缓存
                log.info("提交网路监测，放入缓存");
                // The new Future replaces any earlier entry, so the next call can find, cancel and
                // stop this monitor.
                EventApplicationContext.getTriggerEventMonitors().put(DevChangeEnum.NET_ETH.name(), submit);
            }
        }else {
            // 网路监测，当前是启动状态，需要停用监测
            log.info("网路监测停用，检测是否已启用 ：{}", future != null);
            if (future != null){
                // The order is: interrupt the pool task, stop the NET_ETH watch in the monitor,
                // then drop the entry so a later enabled call starts a new one.
                future.cancel(true);
                iDevChangeMonitor.stopMonitor(DevChangeEnum.NET_ETH);
                EventApplicationContext.getTriggerEventMonitors().remove(DevChangeEnum.NET_ETH.name());
                log.info("网路监测停用，移除缓存");
            }
        }
    }

    @Override
    public String getType() {
        // Config codes NET_ETH, NET_WIFI and NET_MOBILE are each a substring of this key, so the
        // dispatcher sends all three here.
        return "NET_ETH,NET_WIFI,NET_MOBILE";
    }
}
