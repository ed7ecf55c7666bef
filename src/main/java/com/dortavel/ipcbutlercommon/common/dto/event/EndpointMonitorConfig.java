package com.dortavel.ipcbutlercommon.common.dto.event;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.vo.event.CheckVo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Data;

/**
 * One endpoint monitor of the "attrMonitor" policy (remote or local): which incident it raises,
 * when, and how the incident is reported.
 */
@Data
public class EndpointMonitorConfig {

    /** config id; the request id of the events it raises */
    private Integer id;

    /** policy code of the monitor group, e.g. CPU_LOAD */
    private String code;

    /** incident id the monitor raises */
    private String incidentId;

    /** 1 enabled, 0 disabled */
    private Integer enabled;

    /** single threshold every numeric value is compared with */
    private Double thresholdValue;

    /** conditions that must all hold; when present they replace the single threshold */
    private List<CheckVo> checkCondition;

    /** monitor period, in reportIntervalUnit */
    private Long reportInterval;

    private TimeUnit reportIntervalUnit;

    /** method name of the events the monitor sends */
    private String reportIncidentIdentifier;

    private String reportIncidentName;

    private IncidentLevelEnum reportIncidentLevel;

    private String reportIncidentClass;

    private String reportIncidentType;

    private String reportIncidentSubType;
}
