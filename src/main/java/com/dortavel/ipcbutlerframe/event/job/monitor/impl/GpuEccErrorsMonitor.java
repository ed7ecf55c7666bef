/*
 * Reports GPUs whose numeric ECC error entries have risen since the previous run. run fetches the
 * ECC details from the GPU manager and compares each GPU's entry map with the copy kept in
 * eccErrorMap under its record id. It sends one event per GPU, listing every key that rose. The
 * first sighting of a record id only stores a baseline, so reports start from the next run.
 * setConfig must be called before run so events carry a config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.attributes.manager.IGpuManager;
import com.dortavel.ipcbutlerframe.event.service.impl.EventProcessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GpuEccErrorsMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(GpuEccErrorsMonitor.class);

    /**
     * Static, so the last map per record id is shared by every instance and survives between runs.
     */
    private static Map<String, Map<String, String>> eccErrorMap = new LinkedHashMap<>();

    @Resource
    protected EventProcessor eventProcessor;

    @Resource
    protected IGpuManager gpuManager;

    private EndpointMonitorConfig config;

    @Override
    public void run() {
        FacilityAttrContent eccErrors = gpuManager.getEccErrors();
        if (Objects.isNull(eccErrors)) {
            log.info("ecc errors is null.");
            return;
        }
        List<FacilityAttrDetail> attrDetails = eccErrors.getAttrDetails();
        for (FacilityAttrDetail attrDetail : attrDetails) {
            boolean hasEccErrors = false;
            StringBuilder outDesc = new StringBuilder();
            outDesc.append(attrDetail.getRecordId()).append("(");
            Object value = attrDetail.getValue();
            if (value instanceof Map) {
                Map<String, String> newErrors = (Map<String, String>) value;
                Map<String, String> oldErrors = eccErrorMap.get(attrDetail.getRecordId());
                // No baseline yet, or an empty one: store this map and report nothing for this GPU
                // on this run.
                if (CollectionUtil.isEmpty(oldErrors)) {
                    eccErrorMap.put(attrDetail.getRecordId(), newErrors);
                    continue;
                }
                for (Map.Entry<String, String> entry : newErrors.entrySet()) {
                    String newValue = entry.getValue();
                    String oldValue = oldErrors.get(entry.getKey());
                    // A key that was missing or non-numeric before and is numeric now is reported,
                    // whatever its new value.
                    if (!isNumeric(oldValue) && isNumeric(newValue)) {
                        hasEccErrors = true;
                        outDesc.append(entry.getKey()).append(",");
                    }
                    if (isNumeric(oldValue) && isNumeric(newValue)) {
                        // Example: old "3" and new "5" give 2 > 0, so the key is appended as
                        // "key,"; an equal or lower count adds nothing.
                        if ((parseEccErrorsTimes(newValue) - parseEccErrorsTimes(oldValue)) > 0) {
                            hasEccErrors = true;
                            outDesc.append(entry.getKey()).append(",");
                        }
                    }
                }
                // The new map replaces the baseline even when nothing was reported, so each run
                // compares only with the run before it.
                eccErrorMap.put(attrDetail.getRecordId(), newErrors);
            }
            outDesc.append(")");
            if (hasEccErrors) {
                eventProcessor.sendEventMessage(config, outDesc.toString());
            }
        }
    }

    /**
     * True only for non-empty strings made entirely of digits; a sign, space or decimal point
     * makes it false.
     */
    private boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A digit string beyond the int range fails to parse, is logged, and counts as 0.
     */
    private int parseEccErrorsTimes(String timeStr) {
        int times = 0;
        try {
            times = Integer.parseInt(timeStr);
        } catch (NumberFormatException e) {
            log.error("parse ecc errors times error.", e);
        }
        return times;
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
