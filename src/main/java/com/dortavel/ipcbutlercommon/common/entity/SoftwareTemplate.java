package com.dortavel.ipcbutlercommon.common.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Display record of a software black/white-list policy received from the platform (table
 * software_template).
 *
 * @name: SoftwareTemplate
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SoftwareTemplate {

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
     * List type: the start method of the black list or of the white list.
     */
    private String type;

    /**
     * The policy's action.
     */
    private String controlWay;

    private Date createTime;
}
