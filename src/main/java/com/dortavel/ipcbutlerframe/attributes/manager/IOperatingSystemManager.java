/*
 * Declares operating system attribute queries for general info, version and plug-and-play drivers,
 * each returned as a FacilityAttrContent.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IOperatingSystemManager {

    FacilityAttrContent getOperatingSystemInfo();

    FacilityAttrContent getOperatingSystemVersion();

    FacilityAttrContent getPnPDrivers();
}
