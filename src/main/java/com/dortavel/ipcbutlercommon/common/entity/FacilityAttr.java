package com.dortavel.ipcbutlercommon.common.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One collected device attribute (table facility_attr), and a node of the attribute tree shown
 * by the monitoring views.
 *
 * @name: FacilityAttr
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityAttr {

    /**
     * Display name of the attribute.
     */
    private String attrName;

    /**
     * Item name of the attribute (FacilityAttributes item name, or a detail record id / key).
     */
    private String attrIdentifier;

    /**
     * Key of the node in the tree view (not stored).
     */
    private String key;

    /**
     * Unit of the value (not stored).
     */
    private String dataUnit;

    /**
     * Value of the attribute, as text.
     */
    private String attrData;

    /**
     * Details of the attribute, as a JSON array of FacilityAttrDetail.
     */
    private String attrDetails;

    /**
     * Collection time, epoch milliseconds.
     */
    private Long upsertTime;

    /**
     * Child nodes in the tree view (not stored).
     */
    private List<FacilityAttr> children;
}
