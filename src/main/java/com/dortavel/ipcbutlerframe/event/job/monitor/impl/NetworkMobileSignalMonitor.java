/*
 * Parses the mobile signal attribute, a comma-separated list of name:value entries, and asks the
 * decision service about each entry in turn. For each entry the shared value map is refilled with
 * the name under "SSID", the value's digits as an int, and the configured threshold, then passed
 * on with a two-placeholder message template. A null attribute or a blank string ends the run with
 * no decision. The config must be set before run.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.INetworkManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetworkMobileSignalMonitor implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(NetworkMobileSignalMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected INetworkManager networkManager;
    
    private EndpointMonitorConfig config;
    
    /**
     * Shared across runs and entries; the three keys are overwritten for each entry, so the map
     * holds only the current entry when decision is called.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();
    
    @Override
    public void run() {
        try {
            log.info("NetworkMobileSignalMonitor-run");
            FacilityAttrContent mobileSignal = networkManager.getNetworkMobileSignal();
            if (mobileSignal == null) {
                return;
            }
            String networkMobileSignalString = (String) mobileSignal.getAttrData();
            log.debug("networkMobileSignalString: {}", networkMobileSignalString);
            if (StrUtil.isBlank(networkMobileSignalString)) {
                return;
            }
            String[] networkMobileSignalArray = networkMobileSignalString.split(",");
            for (String signalEntry : networkMobileSignalArray) {
                String[] split = signalEntry.split(":");
                String networkMobileName = split[0];
                // Non-digit characters are stripped before parsing, so "modemA:80%" gives 80. An
                // entry without a colon makes split[1] throw, and a value with no digits makes
                // parseInt("") throw; either way the catch ends the loop and the remaining entries
                // get no decision.
                int networkMobileSignal = Integer.parseInt(split[1].replaceAll("[^0-9]", ""));
                valueMap.put("SSID", networkMobileName);
                valueMap.put(FacilityAttributes.NETWORK_MOBILE_SIGNAL.getItemName(), networkMobileSignal);
                // Read again for every entry; a null config or threshold throws here and is logged
                // by the catch.
                valueMap.put("threshold", config.getThresholdValue().doubleValue());
                attrMonitorDecisionService.decision(config, valueMap, "{} 移动网络信号弱，信号强度 {} %");
            }
            
        } catch (Exception e) {
            log.error("NetworkMobileSignalMonitor error.", e);
        }
        
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
    

}
