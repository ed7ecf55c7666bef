package com.dortavel.ipcbutlercommon.common.vo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stored sample of an attribute.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HistoryFacilityAttrVo {

    /** when the sample was collected, epoch ms */
    private Long collectionTime;

    /** the attribute's value as stored */
    private String originalValue;

    /** the attribute's details, a JSON array of {recordId, value} */
    private String valueDetail;

    private String dataUnit;
}
