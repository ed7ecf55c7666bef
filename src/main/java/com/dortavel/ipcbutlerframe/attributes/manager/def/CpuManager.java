/*
 * Abstract base for CPU attribute managers that implements none of the queries itself. Every
 * static and dynamic reading from ICpuManager is redeclared abstract. Each concrete subclass must
 * therefore supply name, base speed, driver, frequency, load and temperature.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.ICpuManager;

public abstract class CpuManager implements ICpuManager {

    /// /////////////////////////////////////////////////////////////////////////////
    /// 静态信息
    /// /////////////////////////////////////////////////////////////////////////////
    @Override
    public abstract FacilityAttrContent getCpuName();

    @Override
    public abstract FacilityAttrContent getCpuBaseSpeed();

    @Override
    public abstract FacilityAttrContent getCpuDriver();

    /// /////////////////////////////////////////////////////////////////////////////
    /// 动态信息
    /// /////////////////////////////////////////////////////////////////////////////

    @Override
    public abstract FacilityAttrContent getCpuFrequency();

    @Override
    public abstract FacilityAttrContent getCpuLoad();

    @Override
    public abstract FacilityAttrContent getCpuTemp();
}
