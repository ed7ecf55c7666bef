/*
 * Abstract base for memory managers that adds no behaviour; subclasses must implement capacity,
 * available amount and occupancy rate.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.IMemoryManager;

public abstract class MemoryManager implements IMemoryManager {

    @Override
    public abstract FacilityAttrContent getMemoryCap();

    @Override
    public abstract FacilityAttrContent getMemoryAvailable();

    @Override
    public abstract FacilityAttrContent getMemoryOccupyRate();

}
