/*
 * Declares CPU attribute queries that return FacilityAttrContent. The section headers split them
 * into static facts (name, base speed, driver) and dynamic readings (frequency, load,
 * temperature).
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface ICpuManager {
    /// /////////////////////////////////////////////////////////////////////////////
    /// 静态信息
    /// /////////////////////////////////////////////////////////////////////////////

    FacilityAttrContent getCpuName();

    FacilityAttrContent getCpuBaseSpeed();

    FacilityAttrContent getCpuDriver();

    /// /////////////////////////////////////////////////////////////////////////////
    /// 动态信息
    /// /////////////////////////////////////////////////////////////////////////////

    FacilityAttrContent getCpuFrequency();

    FacilityAttrContent getCpuLoad();

    FacilityAttrContent getCpuTemp();
}
