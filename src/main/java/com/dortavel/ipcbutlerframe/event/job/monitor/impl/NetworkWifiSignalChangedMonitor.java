/*
 * Tracks which Wi-Fi name each network interface is connected to and sends an event when an
 * interface seen earlier now reports a different name. Each run builds an interface-to-name map
 * from the attribute details, compares it with the history in judgeChanged, then merges it into
 * the history. The first run that finds any connection only fills the history, so it cannot send
 * an event. History entries are never removed, so an interface that drops out keeps its last name
 * and is compared again when it returns.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.attributes.manager.INetworkManager;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetworkWifiSignalChangedMonitor implements Runnable{

    private static final Logger log = LoggerFactory.getLogger(NetworkWifiSignalChangedMonitor.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected INetworkManager networkManager;
    
    private EndpointMonitorConfig config;
    
    private LinkedHashMap valueMap = new LinkedHashMap();
    
    /**
     * Interface record id to last known Wi-Fi name; entries are added or overwritten by putAll
     * after each comparison and never removed.
     */
    private Map<String, String> historyConnectedSSID = new HashMap<>();
    
    @Override
    public void run() {
        try {
            FacilityAttrContent networkWifiSignal = networkManager.getNetworkWifiSignal();
            if (networkWifiSignal == null) {
                return;
            }
            List<FacilityAttrDetail> wifiDetails = networkWifiSignal.getAttrDetails();
            log.info("wifiDetails: {}", wifiDetails);
            if (wifiDetails.isEmpty()) {
                return;
            }
            
            Map<String, String> conSSIDs = new HashMap<>();
            // Values that are blank or just ":" mean no connection and are dropped. Kept values
            // are split on ':' and only the part before the first colon is the name, so
            // "Office:72" gives "Office", while ":72" gives an empty name and is skipped.
            wifiDetails.stream().filter(w -> {
                return StrUtil.isNotBlank((String) w.getValue()) && !":".equals(w.getValue());
            }).forEach(w -> {
                String networkIf = w.getRecordId();
                String[] split = ((String) w.getValue()).split(":");
                String networkWifiName = split[0];
                if (StrUtil.isNotBlank(networkWifiName)) {
                    conSSIDs.put(networkIf, networkWifiName);
                }
            });
            // The comparison runs before putAll, so the history still holds the previous run's
            // names while they are compared.
            if (!historyConnectedSSID.isEmpty()) {
                judgeChanged(conSSIDs, config);
            }
            historyConnectedSSID.putAll(conSSIDs);
            
        } catch (Exception e) {
            log.error("NetworkWifiSignalChangedMonitor error.", e);
        }
        
    }
    
    /**
     * Only interfaces present both in the history and in the current map are compared, so new
     * interfaces and ones that have gone produce nothing. Each differing name appends one
     * sentence, and all of them go out together as one event message. Example: history {wlan0=A},
     * current {wlan0=B, wlan1=C} gives one change, for wlan0 only.
     */
    private void judgeChanged(Map<String, String> conSSIDs, EndpointMonitorConfig config) {
        // 设置前后都连接
        Set<String> changeSSID = new HashSet<>(historyConnectedSSID.keySet());
        changeSSID.retainAll(conSSIDs.keySet());
        // 比对前后网络是否相同
        StringBuffer changed = new StringBuffer();
        if (!changeSSID.isEmpty()) {
            for (String key : changeSSID) {
                String oldWifiName = historyConnectedSSID.get(key);
                String newWifiName = conSSIDs.get(key);
                if (!oldWifiName.equals(newWifiName)) {
                    changed.append("WIFI由SSID：" + oldWifiName + "切换至SSID：" + newWifiName + ";");
                }
            }
        }
        // An empty buffer means no interface changed its name, so no event is sent.
        if (changed.length() > 0) {
            log.info("send WIFI changed event：{}", changed);
            eventProcessor.sendEventMessage(config, changed.toString());
        }
    }
    
    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
