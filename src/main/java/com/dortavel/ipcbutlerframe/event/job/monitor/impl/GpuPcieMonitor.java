/*
 * Reports GPUs whose PCIe link runs below its maximum generation or width. run fetches PCIe info
 * from the GPU manager. For each GPU whose value is a map, it compares current against maximum
 * generation and current against maximum link width. It sends one event per GPU naming the pairs
 * that fall short. Nothing is kept between runs, so a limited link is reported on every run.
 * setConfig must be called before run so events carry a config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GpuPcieMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuPcieMonitor.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    @Override
    public void run() {
        FacilityAttrContent pcieInfos = gpuManager.getPcieInfo();
        if (Objects.isNull(pcieInfos)) {
            log.info("pcie info is null.");
            return;
        }
        List<FacilityAttrDetail> attrDetails = pcieInfos.getAttrDetails();
        for (FacilityAttrDetail attrDetail : attrDetails) {
            boolean isGpuLimited = false;
            StringBuilder outDesc = new StringBuilder();
            outDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            if (value instanceof Map) {
                // Generation and width are checked independently, and either one alone is enough
                // to report the GPU. A pair with a missing entry is not judged.
                Map<String, Integer> pcieInfo = (Map<String, Integer>) value;
                Integer genCurrent = pcieInfo.get("PCIe Generation/Current");
                Integer genMax = pcieInfo.get("PCIe Generation/Max");
                Integer widthCurrent = pcieInfo.get("Link Width/Current");
                Integer widthMax = pcieInfo.get("Link Width/Max");

                // Only current below max counts; an equal or higher current value is not reported.
                if (Objects.nonNull(genCurrent) && Objects.nonNull(genMax) && genCurrent < genMax) {
                    // Example: generation current 3 and max 4 add "PCIe Generation/Current: 3;PCIe
                    // Generation/Max: 4;".
                    outDesc.append("PCIe Generation/Current: ").append(genCurrent).append(";");
                    outDesc.append("PCIe Generation/Max: ").append(genMax).append(";");
                    isGpuLimited = true;
                }
                if (Objects.nonNull(widthCurrent) && Objects.nonNull(widthMax) && widthCurrent < widthMax) {
                    outDesc.append("Link Width/Current: ").append(widthCurrent).append(";");
                    // The width pair ends without a semicolon, so with both pairs short the text
                    // ends "...;Link Width/Current: 8;Link Width/Max: 16)".
                    outDesc.append("Link Width/Max: ").append(widthMax);
                    isGpuLimited = true;
                }
            }
            // A GPU with a non-Map value or no shortfall still gets this text built but sends
            // nothing.
            outDesc.append(")");
            if (isGpuLimited) {
                eventProcessor.sendEventMessage(config, outDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
