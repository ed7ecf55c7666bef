/*
 * Reads the battery charge percentage and whether external power is online, then passes both
 * values with its config to AttrMonitorDecision, which decides on any event. setConfig must be
 * called before run; otherwise run passes a null config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.IPowerManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 电池电量监控
 */
@Component
public class BatteryMonitor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(BatteryMonitor.class);
    @Resource
    protected IPowerManager powerManager;
    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;
    private EndpointMonitorConfig config;
    /**
     * Reused across runs: each run overwrites the same two keys, and insertion order keeps
     * batteryLevel ahead of powerOnLine.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();


    @Override
    public void run() {
        try {
            log.debug("BatteryMonitor-run");
            FacilityAttrContent batteryLevel = powerManager.getBatteryLevelPercent();
            FacilityAttrContent powerOnLine = powerManager.powerOnLine();
            valueMap.put("batteryLevel", batteryLevel.getAttrData());
            valueMap.put("powerOnLine", powerOnLine.getAttrData());
            // The "{} %" template is handed to the decision service together with the values.
            attrMonitorDecisionService.decision(config, valueMap, "{} %");
        } catch (Exception e) {
            // Failures in either power query or in the decision are logged and not rethrown.
            log.error("BatteryMonitor error.", e);
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }

}
