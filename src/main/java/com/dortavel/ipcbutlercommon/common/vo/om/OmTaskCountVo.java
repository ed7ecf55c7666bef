package com.dortavel.ipcbutlercommon.common.vo.om;

import lombok.Builder;
import lombok.Data;

/**
 * Number of OM tasks, and of those that have run.
 */
@Data
@Builder
public class OmTaskCountVo {

    private Long total;

    private Long executed;
}
