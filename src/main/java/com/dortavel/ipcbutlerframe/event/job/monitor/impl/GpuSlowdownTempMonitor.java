/*
 * Reports GPUs whose temperature has reached their slowdown temperature. run fetches temperature
 * details from the GPU manager. For each GPU whose value is a map, it compares the slowdown
 * temperature with the current one and sends one event per GPU at or above it. Nothing is kept
 * between runs, so the event repeats on every run while the condition holds. setConfig must be
 * called before run so events carry a config.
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
public class GpuSlowdownTempMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuSlowdownTempMonitor.class);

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
            boolean isSlowdownTemp = false;
            StringBuilder outDesc = new StringBuilder();
            outDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            if (value instanceof Map) {
                Map<String, Integer> temp = (Map<String, Integer>) value;
                Integer slowdownTemp = temp.get("GPU Slowdown Temp");
                Integer currentTemp = temp.get("GPU Current Temp");

                /**
                 * 判断过热：降频温度-当前温度<=0, 则认为是过热
                 */
                if (Objects.nonNull(slowdownTemp) && Objects.nonNull(currentTemp) && slowdownTemp != 0 &&
                        currentTemp != 0) {
                    // Unlike the shutdown check there is no one-degree margin: slowdown 85 and
                    // current 85 give 0 and are reported, while current 84 gives 1 and is not.
                    if (slowdownTemp - currentTemp <= 0) {
                        outDesc.append("当前温度: ").append(currentTemp).append("℃; 降频温度: ").append(slowdownTemp).append
                                ("℃");
                        isSlowdownTemp = true;
                    }
                }
            }
            // The text is built for every detail, but only flagged GPUs are sent.
            outDesc.append(")");
            if (isSlowdownTemp) {
                eventProcessor.sendEventMessage(config, outDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
