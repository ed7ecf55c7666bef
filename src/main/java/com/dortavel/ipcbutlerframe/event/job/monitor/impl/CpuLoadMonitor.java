/*
 * On each run, reads the CPU load, stores it as a double under the CPU_LOAD item name and passes
 * the map, the config and a "{} %" template to the decision service. config is whatever setConfig
 * last set.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.ICpuManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CpuLoadMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(CpuLoadMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected ICpuManager cpuManager;
    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;
    /**
     * Kept across runs; each run overwrites the same single key.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();


    @Override
    public void run() {
        try {

            // The load attribute is cast to Integer. Any other type throws ClassCastException,
            // which is logged below, and that run makes no decision.
            Double cpuLoad = ((Integer) cpuManager.getCpuLoad().getAttrData()).doubleValue();
            log.info("CpuLoadMonitor-run cpuLoad:{}",cpuLoad);

            valueMap.put(FacilityAttributes.CPU_LOAD.getItemName(), cpuLoad);

            attrMonitorDecisionService.decision(config, valueMap,"{} %");

        } catch (Exception e) {
            log.error("CpuLoadMonitor error.", e);

        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
