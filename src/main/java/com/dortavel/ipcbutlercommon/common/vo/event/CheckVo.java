package com.dortavel.ipcbutlercommon.common.vo.event;

import lombok.Data;

/**
 * One condition of a monitor config: "value of attribute code, op, threshold".
 */
@Data
public class CheckVo {

    /** attribute item name whose value is checked */
    private String code;

    /** "=", ">", ">=", "<" or "<=" */
    private String op;

    /** a number, "true"/"false", or "${code}" to compare with another attribute's value */
    private String threshold;
}
