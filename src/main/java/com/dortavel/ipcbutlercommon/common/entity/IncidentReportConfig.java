package com.dortavel.ipcbutlercommon.common.entity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * How a control policy reports its incidents (the "reportIncident" part of the policy params).
 *
 * @name: IncidentReportConfig
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IncidentReportConfig {

    /**
     * Identifier of the reported incident.
     */
    private String reportIncidentIdentifier;

    private String reportIncidentName;

    private String reportIncidentClass;

    private String reportIncidentType;

    private String reportIncidentSubType;

    private IncidentLevelEnum reportIncidentLevel;

    /**
     * "trigger": report once when detected; "Interval": report repeatedly every reportInterval.
     */
    private String reportWay;

    /**
     * Period of repeated reports, a whole number in timeUnit.
     */
    private String reportInterval;

    /**
     * Unit of reportInterval.
     */
    private TimeUnit timeUnit;

    /**
     * Whether the report period differs from that of the config used before.
     *
     * @param old the config used before, null when there was none
     * @return true when there was no config before, or when the interval or its unit changed
     */
    public boolean isChangeReportFrequency(IncidentReportConfig old) {
        if (old == null) {
            return true;
        }
        return !Objects.equals(reportInterval, old.getReportInterval()) || timeUnit != old.getTimeUnit();
    }
}
