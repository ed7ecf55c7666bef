/*
 * Reports GPUs whose memory temperature has reached its maximum operating temperature. run fetches
 * temperature details from the GPU manager. For each GPU whose value is a map, it compares the
 * memory maximum operating temperature with the current one and sends one event per GPU that is
 * too hot. Nothing is kept between runs, so the event repeats on every run while the condition
 * holds. setConfig must be called before run so events carry a config.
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
public class GpuMemoryTempMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuMemoryTempMonitor.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    @Override
    public void run() {
        FacilityAttrContent temperatureDetails = gpuManager.getTemperatureDetails();
        if (Objects.isNull(temperatureDetails)) {
            log.info("gpu temperature details null.");
            return;
        }
        List<FacilityAttrDetail> attrDetails = temperatureDetails.getAttrDetails();
        for (FacilityAttrDetail attrDetail : attrDetails) {
            boolean isHighMemoryTemp = false;
            StringBuilder outDesc = new StringBuilder();
            outDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            if (value instanceof Map) {
                Map<String, Integer> temp = (Map<String, Integer>) value;
                Integer maxOperatingTemp = temp.get("Memory Max Operating Temp");
                Integer currentTemp = temp.get("Memory Current Temp");

                /**
                 * 判断过热：最高工作温度-当前温度<=0, 则认为是过热
                 */
                if (Objects.nonNull(maxOperatingTemp) && Objects.nonNull(currentTemp) && maxOperatingTemp != 0 &&
                        currentTemp != 0) {
                    // Example: max 95 and current 95 give 0, so the GPU is reported; current 94
                    // gives 1 and is not.
                    if (maxOperatingTemp - currentTemp <= 0) {
                        outDesc.append("显存温度: ").append(currentTemp).append("℃");
                        isHighMemoryTemp = true;
                    }
                }
            }
            // The closing parenthesis is added even when nothing was found, but the text is only
            // sent when the flag is set.
            outDesc.append(")");
            if (isHighMemoryTemp) {
                eventProcessor.sendEventMessage(config, outDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
