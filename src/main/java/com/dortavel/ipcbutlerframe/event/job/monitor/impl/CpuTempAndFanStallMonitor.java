/*
 * On each run, reads the CPU temperature and the board fan attribute. When the fan attribute has
 * details, the first detail's value is used as a map of String to Integer. FanStopUtils first
 * updates the has-rotated map from it, then derives a fan-stop value and a CPU fan value from both
 * maps. All of these go to the decision service together with the temperature. With no fan
 * details, the temperature is stored but no decision is made.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.ICpuManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;
import com.dortavel.ipcbutlerframe.event.utils.FanStopUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CpuTempAndFanStallMonitor implements Runnable {

    // 获取日志记录器
    private static final Logger log = LoggerFactory.getLogger(CpuTempAndFanStallMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    // 依赖的属性
    @Resource
    protected ICpuManager cpuManager;

    @Resource
    protected IBoardManager boardManager;

    /**
     * Used here only as an argument to FanStopUtils.updateFanHasRotatedMap.
     */
    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    /**
     * 监控配置
     */
    private EndpointMonitorConfig config;

    /**
     * Shared across runs; the fanStop and CPUFan entries keep their previous values on runs that
     * have no fan details.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {
        try {
            log.debug("CpuTempAndFanStallMonitor-run");

            FacilityAttrContent cpuTemp = cpuManager.getCpuTemp();

            valueMap.put(FacilityAttributes.CPU_TEMP.getItemName(), cpuTemp.getAttrData());
            FacilityAttrContent boardFan = boardManager.getBoardFan();
            List<FacilityAttrDetail> detailList =boardFan.getAttrDetails();
            if (!detailList.isEmpty()) {
                // Unchecked cast of the first detail's value. A value of another type fails here,
                // and the catch logs it.
                Map<String,Integer> boardFanDetail= (Map<String,Integer>)detailList.get(0).getValue();
                // Built first because both checkFanStop and buildCPUFan take it as input.
                Map<String, Boolean> fanHasRotatedMap = FanStopUtils.updateFanHasRotatedMap(boardFanDetail, facilityAttrMonitorService);

                FacilityAttrContent fanStop =FanStopUtils.checkFanStop(boardFanDetail, fanHasRotatedMap);
                log.info("checkFanStop:{}",fanStop);
                valueMap.put("fanStop", fanStop.getAttrData());

                FacilityAttrContent cpuFan =FanStopUtils.buildCPUFan(boardFanDetail, fanHasRotatedMap);
                valueMap.put("CPUFan",cpuFan.getAttrData());

                // The only decision call, so it is reached only when fan details exist.
                attrMonitorDecisionService.decision(config, valueMap,"CPU温度={} ℃; CPUFAN转速=0 RPM;");
            }

        } catch (Exception e) {
            log.error("CpuTempAndFanStallMonitor error.", e);
        }
    }

    public void setConfig(final EndpointMonitorConfig config) {
        this.config = config;
    }
}
