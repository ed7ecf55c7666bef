/*
 * Feeds the GPU temperature to the shared decision service once per call. run reads the
 * temperature from the GPU manager and stores it as a double under the GPU temperature item name.
 * It then passes the map and a "{} ℃" message to the decision. setConfig must be called first so
 * the decision gets a config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GpuTempMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuTempMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {
        try {
            log.debug("CpuTempMonitor-run");

            // A null or non-Integer reading fails here or on the next line and is only logged, so
            // that run makes no decision.
            Integer gpuTemp = (Integer) gpuManager.getGpuTemperature().getAttrData();
            valueMap.put(FacilityAttributes.GPU_TEMPERATURE.getItemName(), gpuTemp.doubleValue());
            attrMonitorDecisionService.decision(config, valueMap, "{} ℃");
        } catch (Exception e) {
            log.error("CpuTempMonitor error.", e);
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
