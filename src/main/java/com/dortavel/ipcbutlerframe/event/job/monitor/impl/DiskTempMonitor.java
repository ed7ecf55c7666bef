/*
 * On each run, reads the disk temperature and skips the decision when the manager reports the
 * string "unknown". Otherwise it converts the Integer to a double under the DISK_TEMP item name
 * and decides with a "{} ℃" template.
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
public class DiskTempMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(DiskTempMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IDiskManager diskManager;

    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;
    private LinkedHashMap valueMap = new LinkedHashMap();


    @Override
    public void run() {
        try {
            log.debug("DiskTempMonitor-run");

            Object attrData = diskManager.getDiskTemp().getAttrData();
            // Only the literal "unknown" is filtered out; any other non-Integer value fails the
            // cast below, and the catch logs it.
            if (!attrData.equals("unknown")) {
                Integer diskTemp = (Integer)attrData;
                // Stored as a double, matching the other temperature monitors.
                valueMap.put(FacilityAttributes.DISK_TEMP.getItemName(),diskTemp.doubleValue());
                attrMonitorDecisionService.decision(config, valueMap,"{} ℃");
            }

        } catch (Exception e) {
            log.error("DiskTempMonitor error.", e);
        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
