/*
 * Reports GPUs whose clock throttle reasons show hardware slowdown. run fetches the throttle
 * reasons from the GPU manager and, for each GPU detail, checks two reason entries. Any entry that
 * reads exactly "Active" is listed in one event message. Nothing is kept between runs, so the
 * event repeats on every run while a reason stays active. setConfig must be called before run so
 * events carry a config.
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
public class GpuHwSlowdownMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuHwSlowdownMonitor.class);

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    @Override
    public void run() {
        FacilityAttrContent clocksThrottleReasons = gpuManager.getClocksThrottleReasons();
        if (Objects.isNull(clocksThrottleReasons)) {
            log.info("gpu hw slowdown is null.");
            return;
        }
        List<FacilityAttrDetail> attrDetails = clocksThrottleReasons.getAttrDetails();
        for (FacilityAttrDetail attrDetail : attrDetails) {
            boolean isHwSlowdown = false;
            StringBuilder hwOutDesc = new StringBuilder();
            hwOutDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            // A value that is not a Map yields no event for that GPU.
            if (value instanceof Map) {
                Map<String, String> reasons = (Map<String, String>) value;
                String hwThermalSlowdown = reasons.get("HW Thermal Slowdown");
                String hwPowerBrakeSlowdown = reasons.get("HW Power Brake Slowdown");

                // StrUtil.equals is null-safe and case-sensitive, so a missing entry or "active"
                // in lower case does not match.
                if (StrUtil.equals(hwThermalSlowdown, "Active")) {
                    hwOutDesc.append("HW Thermal Slowdown").append(",");
                    isHwSlowdown = true;
                }
                if (StrUtil.equals(hwPowerBrakeSlowdown, "Active")) {
                    hwOutDesc.append("HW Power Brake Slowdown").append(",");
                    isHwSlowdown = true;
                }
            }
            // With both reasons active the text is "<record id>(HW Thermal Slowdown,HW Power Brake
            // Slowdown,)", each name followed by a comma.
            hwOutDesc.append(")");
            if (isHwSlowdown) {
                eventProcessor.sendEventMessage(config, hwOutDesc.toString());
            }
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
