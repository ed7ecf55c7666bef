package com.dortavel.ipcbutlercommon.common.vo;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDataType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * View of an attribute's history over a time period. Trend and statistic views extend it; an
 * attribute of neither kind gets this empty view.
 */
@Data
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrBasicViewVo {

    private FacilityAttrDataType dataType;

    private String dataUnit;
}
