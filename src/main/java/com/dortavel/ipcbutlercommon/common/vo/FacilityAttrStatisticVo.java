package com.dortavel.ipcbutlercommon.common.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Pie chart of an attribute: how many samples had each value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrStatisticVo extends FacilityAttrBasicViewVo {

    private List<PieChartVo> pieChartVos;

    /**
     * One slice: a value and its number of samples.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PieChartVo {

        private String name;

        private Integer value;
    }
}
