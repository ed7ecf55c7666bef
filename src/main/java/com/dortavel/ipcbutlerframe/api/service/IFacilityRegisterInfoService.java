/*
 * Declares access to FacilityRegisterInfo records: lookup by id, a single-record getter, a cached
 * getter, listing, add, delete, and three separate update methods for the whole record, its status
 * and its token.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;

import java.util.List;

/**
 * <p>
 * 注册设施表 服务类
 * </p>
 *
 */
public interface IFacilityRegisterInfoService {

    FacilityRegisterInfo getFacilityRegisterInfoById(Integer id);

    FacilityRegisterInfo getFacilityRegisterInfo();

    /**
     * Declared separately from getFacilityRegisterInfo, so callers choose between the cached and
     * the uncached path.
     */
    FacilityRegisterInfo getCachedFacilityRegisterInfo();

    List<FacilityRegisterInfo> getFacilityRegisterInfoList();

    Integer addFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer updateFacilityRegisterInfo(FacilityRegisterInfo facilityRegisterInfo);

    /**
     * Status and token (next method) each take the full record but have update methods of their
     * own.
     */
    Integer updateFacilityRegisterStatusInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer updateFacilityRegisterTokenInfo(FacilityRegisterInfo facilityRegisterInfo);

    Integer deleteFacilityRegisterInfoById(Integer id);
    /**
     * Takes no id and returns nothing.
     */
    void deleteFacilityRegisterInfo();

}
