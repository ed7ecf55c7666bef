/*
 * On each run, reads the total disk usage percentage as a Double, stores it under the
 * DISK_TOTAL_USAGE_PERCENTAGE item name and passes it with the config to the decision service
 * using a "{} %" template.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiskTotalUsageMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(DiskTotalUsageMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IDiskManager diskManager;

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
            log.debug("DiskCapMonitor-run");

           // The cast expects a Double. Another type throws ClassCastException, which the catch
           // logs, and that run makes no decision.
           Double usedPercent = (Double)diskManager.getDiskTotalUsagePercentage().getAttrData();
            valueMap.put(FacilityAttributes.DISK_TOTAL_USAGE_PERCENTAGE.getItemName(), usedPercent);
            attrMonitorDecisionService.decision(config, valueMap,"{} %");


        } catch (Exception e) {
            log.error("DiskCapMonitor error.", e);

        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
