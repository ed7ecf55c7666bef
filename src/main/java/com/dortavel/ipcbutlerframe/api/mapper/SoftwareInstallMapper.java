/*
 * MyBatis mapper for SoftwareInstall records: reads, single add and update, a batch add from maps,
 * and one call that deletes with no key.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareInstall;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SoftwareInstallMapper {

	SoftwareInstall getSoftwareInstallById(@Param("id")Integer id);
	
    SoftwareInstall getSoftwareInstall();
    
    /**
     * The filter is a whole SoftwareInstall, and the mapped query reads its properties by name.
     */
    List<SoftwareInstall> getSoftwareInstallList(SoftwareInstall param);
    
    Integer addSoftwareInstall(SoftwareInstall obj);
    
    /**
     * Each map stands for one row; its keys must match the property names the mapped statement
     * reads, because a plain List parameter reaches the mapping as collection or list.
     */
    Integer addSoftwareInstallListIgnore(List<Map<String, Object>> softwareInstallList);
    
    Integer updateSoftwareInstall(SoftwareInstall obj);
    
    Integer deleteSoftwareInstall();
}
