package com.dortavel.ipcbutlercommon.common.dto.event;

import java.util.concurrent.TimeUnit;

import lombok.Data;

/**
 * The user-editable part of a local endpoint monitor config, selected by its code. Property
 * names are those of {@link EndpointMonitorConfig}, so the two copy onto each other.
 */
@Data
public class EndpointMonitor {

    private String code;

    private String reportIncidentName;

    /** 1 enabled, 0 disabled */
    private Integer enabled;

    private Double thresholdValue;

    private Long reportInterval;

    private TimeUnit reportIntervalUnit;
}
