/*
 * MyBatis mapper for FacilityRegisterInfo records: reads by id, with no key, or as a list, plus
 * add and update, and deletes by id or of all rows.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface FacilityRegisterInfoMapper {

	FacilityRegisterInfo getFacilityRegisterInfoById(Integer id);
    
    /**
     * Takes no key, so the mapped query decides which single record comes back; more than one
     * matching row makes MyBatis throw.
     */
    FacilityRegisterInfo getFacilityRegisterInfo();
    
    List<FacilityRegisterInfo> getFacilityRegisterInfoList();
    
    Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);
    
    Integer updateFacilityRegisterInfo(FacilityRegisterInfo obj);
    
    Integer deleteFacilityRegisterInfoById(@Param("id")Integer id);

	void deleteFacilityRegisterInfo();
}
