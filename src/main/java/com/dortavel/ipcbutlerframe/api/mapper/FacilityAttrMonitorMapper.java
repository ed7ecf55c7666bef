/*
 * Stores FacilityAttr samples and reads them back either as the latest rows or as
 * HistoryFacilityAttrVo history for one sn, with deletes for expired rows or for every row.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.FacilityAttr;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface FacilityAttrMonitorMapper {

	public Integer addFacilityAttr(FacilityAttr facilityAttr);
	
	public List<FacilityAttr> getLatestFacilityAttrs(Integer size);
	
	public List<HistoryFacilityAttrVo> getHistoryFacilityAttrs(String sn, Long startTime, Long endTime);

	public void deleteExpiredFacilityAttr(Long expirTime);

	public void deleteAllfacilityAttrMonitor();

	public HistoryFacilityAttrVo getLastOneHistoryFacilityAttrs(String sn);
	
}
