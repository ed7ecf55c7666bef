package com.dortavel.ipcbutlercommon.common.vo.event;

import lombok.Builder;
import lombok.Data;

/**
 * Result of checking one condition.
 */
@Data
@Builder
public class CheckItemVo {

    private String code;

    private Double value;

    private Double threshold;

    /** whether the condition holds */
    private boolean decision;
}
