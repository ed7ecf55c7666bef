package com.dortavel.ipcbutlercommon.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Display record of a hardware control policy received from the platform (table
 * hardware_strategy).
 *
 * @name: HardwareStrategy
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HardwareStrategy {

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
     * Controlled hardware interface (the report incident identifier).
     */
    private String hardwareInterface;

    /**
     * The policy's action.
     */
    private String controlWay;

    private Date createTime;
}
