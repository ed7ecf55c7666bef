/*
 * Reads the Wi-Fi signal attribute as a comma-separated string and, for each non-empty entry,
 * takes a name and a percentage from the map DataDealUtils.getWifiMap returns and asks the
 * decision service about them. The shared value map is refilled for each entry with the "signal"
 * value under "SSID", the "signalPer" value under the attribute item name, and the configured
 * threshold, then passed with a two-placeholder message template. A null attribute or a blank
 * string ends the run early. The config must be set before run.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.utils.DataDealUtils;
import com.dortavel.ipcbutlerframe.attributes.manager.INetworkManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetworkWifiSignalMonitor implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(NetworkWifiSignalMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected INetworkManager networkManager;
    
    private EndpointMonitorConfig config;
    
    /**
     * Shared across runs and entries; keys are overwritten for each entry, so it holds only the
     * current entry at each decision call.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();
    
    @Override
    public void run() {
        try {
            log.debug("NetworkWifiSignalMonitor-run");
            FacilityAttrContent networkWifiSignal = networkManager.getNetworkWifiSignal();
            if (networkWifiSignal == null) {
                return;
            }
            String networkWifiSignalString = (String) networkWifiSignal.getAttrData();
            log.debug("networkWifiSignalString: {}", networkWifiSignalString);
            if (StrUtil.isBlank(networkWifiSignalString)) {
                return;
            }
            String[] networkWifiSignalArray = networkWifiSignalString.split(",");
            for (String signalEntry : networkWifiSignalArray) {
                // Blank pieces and pieces that are only ":" are skipped before they reach
                // getWifiMap.
                if (!StrUtil.isBlank(signalEntry) && !":".equals(signalEntry.trim())) {
                    // An entry whose "signalPer" value is not an integer string gets no decision.
                    Map<String, String> wifiMap = DataDealUtils.getWifiMap(signalEntry);
                    if (!NumberUtil.isInteger(wifiMap.get("signalPer"))) {
                        // Moves on to the next entry, so the other entries are still checked.
                        continue;
                    }
                    valueMap.put("SSID", wifiMap.get("signal"));
                    // The isInteger check above keeps this parse from failing on non-numeric text;
                    // "65" is stored as the Integer 65.
                    valueMap.put(FacilityAttributes.NETWORK_WIFI_SIGNAL.getItemName(), Integer.valueOf(wifiMap.get("signalPer")));
                    // A null config or threshold throws here and the catch below ends the whole
                    // loop.
                    valueMap.put("threshold", config.getThresholdValue().doubleValue());
                    log.info("NetworkWifiSignalMonitor:{}", valueMap);
                    attrMonitorDecisionService.decision(config, valueMap, "SSID:{} 信号弱，信号强度 {} %");
                }
            }
        } catch (Exception e) {
            log.error("NetworkWifiSignalMonitor error.", e);
        }
        
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
    
    

    
}
