package com.dortavel.ipcbutlercommon.common.entity.attr;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One detail record of an attribute, e.g. the value for one disk or one GPU.
 *
 * @name: FacilityAttrDetail
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrDetail {

    /**
     * What the record is about (device name, serial number, drive letter...).
     */
    private String recordId;

    /**
     * The value: a plain value, or a map of named values.
     */
    private Object value;
}
