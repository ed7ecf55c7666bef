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

    LatestFacilityAttrsVo getLatestFacilityAttrs(String facilityId);

    /**
     * Four-argument form: date-time strings plus a TimePeriods value; differs in arity from the
     * Long overload below.
     */
    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrName, String startDataTime, String endDataTime, TimePeriods timePeriod);

    /**
     * Three-argument form taking Long ts and period in place of date strings.
     */
    List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String attrName, Long ts, Long timePeriod);

    HistoryFacilityAttrVo getLastOneHistoryFacilityAttrs(String attrName);

    FacilityAttrBasicViewVo getFacilityAttrView(String attrName, String startDataTime, String endDataTime, TimePeriods timePeriod);

    /**
     * ts is a boxed Long, so null can be passed.
     */
    void deleteExpiredFacilityAttr(Long ts);
    void deleteAllfacilityAttrMonitor();
}
