/*
 * Declares power queries for battery level percentage and for whether external power is online.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IPowerManager {

    FacilityAttrContent getBatteryLevelPercent();

    FacilityAttrContent powerOnLine();
}
