/*
 * Reads the board temperature and passes it with its config to AttrMonitorDecision, which decides
 * on any event. setConfig must be called before run; otherwise run passes a null config.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;

import java.util.LinkedHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 板卡温度监测
 */
@Component
public class BoardTempMonitor implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(BoardTempMonitor.class);
    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IBoardManager boardManager;
    private EndpointMonitorConfig config;
    /**
     * Reused across runs; each run overwrites the single BOARD_TEMP item-name key.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {
        try {
            log.debug("BoardTempMonitor-run");
            // The attribute data is cast to Double; any other type throws ClassCastException,
            // which the catch below logs.
            Double boardTemp = (Double) boardManager.getBoardTemp().getAttrData();
            valueMap.put(FacilityAttributes.BOARD_TEMP.getItemName(), boardTemp);
            // The "{} ℃" template is handed to the decision service together with the value.
            attrMonitorDecisionService.decision(config, valueMap, "{} ℃");
        } catch (Exception e) {
            log.error("BoardTempMonitor error.", e);
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }

}
