package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored attribute monitor config (table attr_monitor), one element of the params of the
 * attribute monitor policy.
 *
 * @name: AttrMonitor
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttrMonitor {

    /**
     * Id given by the platform.
     */
    private Integer id;

    /**
     * Code of the monitor.
     */
    private String code;

    private String incidentId;

    /**
     * 1 enabled, 0 disabled.
     */
    private Integer enabled;

    private Double thresholdValue;

    /**
     * Check conditions, as JSON.
     */
    private String checkCondition;

    private String reportIncidentIdentifier;

    private String reportIncidentName;

    private String reportIncidentClass;

    private String reportIncidentType;

    private String reportIncidentSubType;

    private String reportIncidentLevel;

    private String reportInterval;

    private String reportIntervalUnit;
}
