/*
 * Turns board fan readings into a fan-stop decision, once per call. run takes the map in the first
 * fan detail from the board manager. It passes that map with the monitor service to
 * FanStopUtils.updateFanHasRotatedMap, then passes both maps to checkFanStop. The result's data
 * goes to the decision service under the key "fanStop". setConfig must be called before run so the
 * decision gets a config. Every exception in a run is caught and logged, so later scheduled runs
 * still happen.
 */
package com.dortavel.ipcbutlerframe.event.job.monitor.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.event.job.monitor.AttrMonitorDecision;
import com.dortavel.ipcbutlerframe.event.utils.FanStopUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FanStopMonitor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FanStopMonitor.class);

    @Resource
    protected AttrMonitorDecision attrMonitorDecisionService;

    @Resource
    protected IBoardManager boardManager;

    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    private EndpointMonitorConfig config;

    /**
     * Reused across runs; each run overwrites its "fanStop" entry instead of building a new map.
     */
    private LinkedHashMap valueMap = new LinkedHashMap();

    @Override
    public void run() {
        try {
            log.debug("FanStopMonitor-run");

            FacilityAttrContent boardFan = boardManager.getBoardFan();

            List<FacilityAttrDetail> detailList = boardFan.getAttrDetails();
            if (!detailList.isEmpty()) {
                Object detailValue = detailList.get(0).getValue();
                // If the first value is not a Map, this empty map is still passed on to the
                // utilities.
                Map<String, Integer> boardFanDetail = Collections.emptyMap();
                if (detailValue instanceof Map) {
                    boardFanDetail = (Map<String, Integer>) detailValue;
                }
                Map<String, Boolean> fanHasRotatedMap = FanStopUtils.updateFanHasRotatedMap(boardFanDetail, facilityAttrMonitorService);
                FacilityAttrContent fanStop = FanStopUtils.checkFanStop(boardFanDetail, fanHasRotatedMap);
                log.info("checkFanStop:{}", fanStop);
                valueMap.put("fanStop", fanStop.getAttrData());
                // The message takes the value of the result's first detail, so a result without
                // details fails here and is only logged.
                attrMonitorDecisionService.decision(config, valueMap,
                        fanStop.getAttrDetails().get(0).getValue() + " 风扇停转！");
            }
        } catch (Exception e) {
            log.error("FanStopMonitor error.", e);
        }
    }

    public void setConfig(EndpointMonitorConfig config) {
        this.config = config;
    }
}
