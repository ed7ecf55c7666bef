/*
 * Reports GPUs whose clock throttle reasons show software slowdown. run fetches the throttle
 * reasons from the GPU manager and, for each GPU detail, checks the software thermal slowdown and
 * power cap entries. Each entry that reads exactly "Active" is listed in one event message.
 * Nothing is kept between runs, so the event repeats on every run while a reason stays active.
 * setConfig must be called before run so events carry a config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.util.StrUtil;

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
public class GpuSwSlowdownMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuSwSlowdownMonitor.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    @Override
    public void run() {
        FacilityAttrContent clocksThrottleReasons = gpuManager.getClocksThrottleReasons();
        if (Objects.isNull(clocksThrottleReasons)) {
            log.info("gpu sw slowdown is null.");
            return;
        }
        List<FacilityAttrDetail> attrDetails = clocksThrottleReasons.getAttrDetails();
        for (FacilityAttrDetail attrDetail : attrDetails) {
            boolean isSwSlowdown = false;
            StringBuilder swOutDesc = new StringBuilder();
            swOutDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            // A value that is not a Map yields no event for that GPU.
            if (value instanceof Map) {
                Map<String, String> reasons = (Map<String, String>) value;
                String swThermalSlowdown = reasons.get("SW Thermal Slowdown");
                String swPowerCap = reasons.get("SW Power Cap");
                // StrUtil.equals is null-safe and case-sensitive, so a missing entry or another
                // spelling does not match.
                if (StrUtil.equals(swThermalSlowdown, "Active")) {
                    swOutDesc.append("SW Thermal Slowdown").append(",");
                    isSwSlowdown = true;
                }
                if (StrUtil.equals(swPowerCap, "Active")) {
                    swOutDesc.append("SW Power Cap").append(",");
                    isSwSlowdown = true;
                }
            }
            // With both reasons active the text is "<record id>(SW Thermal Slowdown,SW Power
            // Cap,)", each name followed by a comma.
            swOutDesc.append(")");
            if (isSwSlowdown) {
                eventProcessor.sendEventMessage(config, swOutDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
