package com.dortavel.ipcbutlercommon.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the local event history (table incident_recall), written for every event that
 * passes through the local event processor.
 *
 * @name: IncidentRecall
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IncidentRecall {

    private Integer id;

    /**
     * Name of the reported incident.
     */
    private String name;

    /**
     * Description of the abnormal value.
     */
    private String outlierDesc;

    /**
     * Level of the incident, as given by IncidentLevelEnum.getLevel().
     */
    private Integer warningLevel;

    /**
     * Collection time of the event. The list query bounds it with epoch-millisecond values.
     */
    private Date upsertTime;
}
