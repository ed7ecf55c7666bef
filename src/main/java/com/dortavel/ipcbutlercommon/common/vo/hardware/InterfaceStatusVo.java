package com.dortavel.ipcbutlercommon.common.vo.hardware;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Access state of each controllable interface of the PC, one per native device or network id:
 * 0 allowed, 1 denied, -1 unknown (the query failed or the interface cannot be controlled here).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InterfaceStatusVo {

    /** USB storage (device id 0x01) */
    private Integer usbDisk;

    /** mouse (device id 0x02) */
    private Integer mouse;

    /** keyboard (device id 0x03) */
    private Integer keyboard;

    /** USB hub (device id 0x04) */
    private Integer usbHub;

    /** camera (device id 0x05) */
    private Integer camera;

    /** bluetooth (device id 0x06) */
    private Integer bluetooth;

    /** wireless network (network id 0x01) */
    private Integer wifi;

    /** cellular network (network id 0x02) */
    private Integer cellular;

    /** wired network (network id 0x03) */
    private Integer wiredNetwork;
}
