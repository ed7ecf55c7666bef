/*
 * Takes the partition details from the disk manager. For each one, writes its record id as the
 * drive letter and its partitionUsagePercentage into one shared map, then calls the decision
 * service once per partition. An empty detail list means no decision calls.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiskPartitionUsageMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(DiskPartitionUsageMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IDiskManager diskManager;

    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;
    /**
     * One map is shared by all partitions; each iteration overwrites both keys before its own
     * decision call.
     */
    private Map<String, Object> valueMap = new LinkedHashMap<>();

    @Override
    public void run() {
        try {
            log.debug("DiskFreeMonitor-run");

            List<FacilityAttrDetail> diskPartitionList = diskManager.getDiskPartitionDetails().getAttrDetails();
            diskPartitionList.forEach(attrDetail -> {

                valueMap.put(FacilityAttributes.DRIVE_LETTER.getItemName(), attrDetail.getRecordId());
                // Each detail value is cast to a map of String to Object. A missing
                // partitionUsagePercentage key stores null.
                valueMap.put(FacilityAttributes.PARTITION_USAGE_PERCENTAGE.getItemName(), ((Map<String, Object>)attrDetail.getValue()).get("partitionUsagePercentage"));
                attrMonitorDecisionService.decision(config, valueMap,"{}:分区占用超阈值，当前{}%");

            });

        } catch (Exception e) {
            log.error("DiskFreeMonitor error.", e);
        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
