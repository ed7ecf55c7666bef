/*
 * Declares the motherboard attribute queries, each returning a FacilityAttrContent: BIOS serial,
 * board type and version, driver info, temperature and fan readings.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface IBoardManager {

    FacilityAttrContent getBiosSerialNumber();

    FacilityAttrContent getBoardType();

    FacilityAttrContent getBoardVersion();

    FacilityAttrContent getBoardDriverInfo();

    FacilityAttrContent getBoardTemp();

    FacilityAttrContent getBoardFan();

    FacilityAttrContent getBoardFanName();

    FacilityAttrContent getFan();
}
