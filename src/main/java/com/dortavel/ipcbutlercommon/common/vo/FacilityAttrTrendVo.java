package com.dortavel.ipcbutlercommon.common.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Line chart of an attribute: its samples, oldest first.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrTrendVo extends FacilityAttrBasicViewVo {

    private List<HistoryFacilityAttrVo> facilityAttrVos;
}
