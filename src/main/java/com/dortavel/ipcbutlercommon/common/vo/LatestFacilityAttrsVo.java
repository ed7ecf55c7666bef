package com.dortavel.ipcbutlercommon.common.vo;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest collected attributes, as a tree.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LatestFacilityAttrsVo {

    private List<FacilityAttr> facilityAttrs;

    /** time of the latest collection, epoch ms */
    private Long upsertTime;
}
