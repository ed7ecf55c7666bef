package com.dortavel.ipcbutlercommon.common.entity.attr;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A collected attribute: its summary value and its detail records.
 *
 * @name: FacilityAttrContent
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttrContent {

    /**
     * Summary value of the attribute.
     */
    private Object attrData;

    /**
     * Detail records of the attribute.
     */
    private List<FacilityAttrDetail> attrDetails;

    /**
     * Detail records made of a single record holding the given value.
     *
     * @param value value of the record
     * @return a list of one detail record
     */
    public static List<FacilityAttrDetail> createFacilityAttrContentList(Object value) {
        return Collections.singletonList(FacilityAttrDetail.builder().value(value).build());
    }
}
