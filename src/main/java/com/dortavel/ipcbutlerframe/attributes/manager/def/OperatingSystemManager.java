/*
 * Abstract base for OS managers that leaves info and version abstract. The PnP driver query from
 * IOperatingSystemManager is not redeclared, so it also falls to subclasses.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.IOperatingSystemManager;

public abstract class OperatingSystemManager implements IOperatingSystemManager {

    @Override
    public abstract FacilityAttrContent getOperatingSystemInfo();

    @Override
    public abstract FacilityAttrContent getOperatingSystemVersion();
}
