package com.dortavel.ipcbutlercommon.common.vo;

import lombok.Data;

/**
 * Whether the service starts with the system: the Constant.ServiceStartUp value.
 */
@Data
public class ServiceStartupVo {

    private Integer status;
}
