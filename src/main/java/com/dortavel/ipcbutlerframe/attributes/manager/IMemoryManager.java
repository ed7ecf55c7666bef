/*
 * Declares memory attribute queries for capacity, available amount and occupancy rate, each as a
 * FacilityAttrContent.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IMemoryManager {
    FacilityAttrContent getMemoryCap();

    FacilityAttrContent getMemoryAvailable();

    FacilityAttrContent getMemoryOccupyRate();
}
