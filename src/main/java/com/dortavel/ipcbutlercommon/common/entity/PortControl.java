package com.dortavel.ipcbutlercommon.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Display record of one port control rule received from the platform (table port_control). A
 * request with several rules gives several rows with the same requestId.
 *
 * @name: PortControl
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PortControl {

    private Integer id;

    /**
     * Business request id of the policy.
     */
    private String requestId;

    /**
     * 1 in force, 0 stopped.
     */
    private Integer status;

    private String name;

    private String description;

    /**
     * Direction: "in", "out" or "all".
     */
    private String controlType;

    /**
     * "disable" or "allow".
     */
    private String controlWay;

    /**
     * The controlled ports, as given by the platform.
     */
    private String controlPorts;

    private Date createTime;
}
