/*
 * Reports GPUs that are within one degree of their shutdown temperature. run fetches temperature
 * details from the GPU manager. For each GPU whose value is a map, it compares the shutdown
 * temperature with the current one and sends one event per GPU that is too hot. Nothing is kept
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
public class GpuShutdownTempMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuShutdownTempMonitor.class);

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
            boolean isShutdownTemp = false;
            StringBuilder outDesc = new StringBuilder();
            outDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            if (value instanceof Map) {
                Map<String, Integer> temp = (Map<String, Integer>) value;
                Integer shutdownTemp = temp.get("GPU Shutdown Temp");
                Integer currentTemp = temp.get("GPU Current Temp");

                /**
                 * 判断过热：关闭温度-当前温度<=1, 则认为是过热
                 */
                if (Objects.nonNull(shutdownTemp) && Objects.nonNull(currentTemp) && shutdownTemp != 0 &&
                        currentTemp != 0) {
                    // Example: shutdown 90 and current 89 give 1, so it is reported; current 88
                    // gives 2 and is not.
                    if (shutdownTemp - currentTemp <= 1) {
                        // The message gives the current temperature first and then the shutdown
                        // temperature, both in ℃.
                        outDesc.append("当前温度: ").append(currentTemp).append("℃; 关闭温度: ").append(shutdownTemp).append(
                                "℃");
                        isShutdownTemp = true;
                    }
                }
            }
            outDesc.append(")");
            if (isShutdownTemp) {
                eventProcessor.sendEventMessage(config, outDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
