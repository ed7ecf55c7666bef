/*
 * Base class for board attribute managers. Only the baseboard serial number is read here, through
 * Hutool's OSHI wrapper. Type, version, driver info, temperature and fan readings are left
 * abstract for subclasses. The fan name and fan queries return null unless a subclass overrides
 * them.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;

public abstract class BoardManager implements IBoardManager {

    @Override
    public FacilityAttrContent getBiosSerialNumber() {
        // The value comes from OSHI's baseboard record as a plain string, and no attrDetails are
        // set.
        return FacilityAttrContent.builder().attrData(OshiUtil.getSystem().getBaseboard().getSerialNumber()).build();
    }

    @Override
    public abstract FacilityAttrContent getBoardType();

    @Override
    public abstract FacilityAttrContent getBoardVersion();

    @Override
    public abstract FacilityAttrContent getBoardDriverInfo();

    @Override
    public abstract FacilityAttrContent getBoardTemp();

    @Override
    public abstract FacilityAttrContent getBoardFan();

    @Override
    public FacilityAttrContent getBoardFanName() {
        return null;
    }

    /**
     * 风扇
     *
     * @return FacilityAttrContent
     */
    @Override
    public FacilityAttrContent getFan() {
        return null;
    }
}
