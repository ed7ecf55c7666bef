/*
 * Declares a single query that returns camera driver information as a FacilityAttrContent.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface ICameraManager {
    FacilityAttrContent getCameraDrivers();
}
