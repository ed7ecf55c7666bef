package com.dortavel.ipcbutlercommon.common.dto.event;

import lombok.Data;

/**
 * One port-control rule of the "port_control" policy.
 */
@Data
public class NetPortControllerDto {

    /** block or allow */
    private DeviceNetHardwareEnum key;

    /** the port (or ports) the rule applies to */
    private String value;

    /** direction: 1 inbound, 0 outbound, other both */
    private Integer doType;

    public enum DeviceNetHardwareEnum {
        DISABLE_PORT,
        ENABLE_PORT
    }
}
