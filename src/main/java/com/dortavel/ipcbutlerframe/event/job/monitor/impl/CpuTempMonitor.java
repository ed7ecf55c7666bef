/*
 * On each run, reads the CPU temperature as an Integer, stores it as a double under the CPU_TEMP
 * item name and passes it with the config to the decision service using a "{} ℃" template.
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
public class CpuTempMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(CpuTempMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected ICpuManager cpuManager;

    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;
    /**
     * Kept across runs; the single key is overwritten each time.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {

        try {

            // The cast expects an Integer. Another type throws ClassCastException, which the catch
            // logs, and that run makes no decision.
            Double cpuTemp = ((Integer) cpuManager.getCpuTemp() .getAttrData()).doubleValue();

            log.info("CpuTempMonitor-run cpuTemp:{}.",cpuTemp);

            valueMap.put(FacilityAttributes.CPU_TEMP.getItemName(), cpuTemp);

            attrMonitorDecisionService.decision(config, valueMap,"{} ℃");
        } catch (Exception e) {
            log.error("CpuTempMonitor error.", e);

        }

    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
