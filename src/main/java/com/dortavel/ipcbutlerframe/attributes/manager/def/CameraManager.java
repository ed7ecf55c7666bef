/*
 * Abstract base for camera managers; it adds no behaviour and leaves the camera driver query
 * entirely to subclasses.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.ICameraManager;

public abstract class CameraManager implements ICameraManager {

    @Override
    public abstract FacilityAttrContent getCameraDrivers();
}
