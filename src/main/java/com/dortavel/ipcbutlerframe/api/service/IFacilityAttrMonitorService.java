package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.common.entity.attr.TimePeriods;
import com.dortavel.ipcbutlercommon.common.vo.FacilityAttrBasicViewVo;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlercommon.common.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlercommon.common.vo.MainFacilityAttrVo;

import java.util.List;

public interface IFacilityAttrMonitorService {
    void addFacilityAttr(FacilityAttr facilityAttr);

    MainFacilityAttrVo getMainFacilityAttr();

    LatestFacilityAttrsVo getLatestFacilityAttrs(String attrNames);

    /**
     * Four-argument form: three attribute identifiers plus a TimePeriods value; differs in arity
     * from the Long overload below.
     */
    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String firstAttrIdentifier, String secondAttrIdentifier, String thirdAttrIdentifier, TimePeriods timePeriod);

    /**
     * Three-argument form taking one identifier and the Long begin and end times.
     */
    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrIdentifier, Long beginTime, Long endTime);

    HistoryFacilityAttrVo getLastOneHistoryFacilityAttrs(String attrIdentifier);

    FacilityAttrBasicViewVo getFacilityAttrView(String firstAttrIdentifier, String secondAttrIdentifier, String thirdAttrIdentifier, TimePeriods timePeriod);

    /**
     * expirationTime is a boxed Long, so null can be passed.
     */
    void deleteExpiredFacilityAttr(Long expirationTime);
    void deleteAllfacilityAttrMonitor();
}
