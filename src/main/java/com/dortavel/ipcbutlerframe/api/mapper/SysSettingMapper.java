/*
 * MyBatis mapper for SysSetting records with reads by id, with no key, or as a list, plus add,
 * update and delete by id.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SysSettingMapper {

	SysSetting getSysSettingById(@Param("id")Integer id);
    
    /**
     * With no key, the mapped query alone decides which single setting is returned.
     */
    SysSetting getSysSetting();
    
    List<SysSetting> getSysSettingList();
    
    Integer addSysSetting(SysSetting sysSetting);
    
    Integer updateSysSetting(SysSetting obj);
    
    Integer deleteSysSettingById(@Param("id")Integer id);
}
