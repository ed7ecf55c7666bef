/*
 * Reads the current memory occupancy rate on each run, stores it in a reused value map under the
 * attribute's item name, and passes the map, the config and a one-placeholder message template to
 * the decision service. The config must be set through setConfig before the first run, because run
 * passes it along without a check.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.IMemoryManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MemoryOccupyRateMonitor implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(MemoryOccupyRateMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;
    
    @Resource
    protected IMemoryManager memoryManager;
    
    /**
     * Set only by setConfig and passed through as is, so it stays null until that setter is
     * called.
     */
    private EndpointMonitorConfig config;
    
    /**
     * Raw-typed map kept across runs; each run overwrites the same key instead of building a new
     * map.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();
    
    @Override
    public void run() {
        try {
            log.debug("MemoryOccupyRateMonitor-run");
            // The cast expects the manager to return a Double as attribute data; any other type
            // throws ClassCastException, which the catch below logs.
            Double memOccupyRate = (Double) memoryManager.getMemoryOccupyRate().getAttrData();
            valueMap.put(FacilityAttributes.MEMORY_OCCUPY_RATE.getItemName(), memOccupyRate);
            
            attrMonitorDecisionService.decision(config, valueMap, "{} %");
        } catch (Exception e) {
            log.error("MemoryOccupyRateMonitor error.", e);
        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
    
    

}
