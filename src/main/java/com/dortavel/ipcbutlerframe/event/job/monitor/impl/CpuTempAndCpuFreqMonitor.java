/*
 * On each run, collects the CPU temperature, the current frequency and the base speed, then hands
 * them to the decision service with a three-placeholder template. The base speed is stored twice:
 * unchanged under cpuBaseSpeedOrig, and lowered by 0.1 under the CPU_BASE_SPEED item name. A
 * failed read or cast is logged, and that run makes no decision.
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
public class CpuTempAndCpuFreqMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(CpuTempAndCpuFreqMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected ICpuManager cpuManager;

    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;
    /**
     * Kept across runs; its four keys are re-put each time, so their insertion order stays the
     * same.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {
        try {
            log.debug("CpuTempAndCpuFreqMonitor-run");

            valueMap.put(FacilityAttributes.CPU_TEMP.getItemName(), cpuManager.getCpuTemp() .getAttrData());
            valueMap.put(FacilityAttributes.CPU_FREQUENCY.getItemName(), cpuManager.getCpuFrequency().getAttrData());
            // Cast to Double; any other type throws ClassCastException, which the catch logs.
            Double cpuBaseFreq = (Double) cpuManager.getCpuBaseSpeed().getAttrData();
            valueMap.put("cpuBaseSpeedOrig", cpuBaseFreq);
            // 给低于基准频率0.1进行判定
            cpuBaseFreq = cpuBaseFreq.equals(0d)?cpuBaseFreq:cpuBaseFreq-0.1d;

            // A base of 0 is stored as 0; any other base is lowered by 0.1, so 2.4 is stored as
            // about 2.3.
            valueMap.put(FacilityAttributes.CPU_BASE_SPEED.getItemName(), cpuBaseFreq);

            attrMonitorDecisionService.decision(config, valueMap,"CPU温度={} ℃;CPU频率={} GHz,低于其基准频率{} GHz;");

        } catch (Exception e) {
            log.error("CpuTempAndCpuFreqMonitor error.", e);
        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
