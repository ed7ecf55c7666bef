package com.dortavel.ipcbutlercommon.common.dto.event;

import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;

import lombok.Data;

/**
 * One detected device change, handed from a trigger monitor to its handler.
 */
@Data
public class DevChange {

    /** kind of device that changed */
    private DevChangeEnum changeDev;

    /** incident id of the change, matched against the monitor configs */
    private String incidentId;

    /** what changed, e.g. the devices added or removed */
    private String changeDevDesc;
}
