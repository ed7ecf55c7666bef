/*
 * MyBatis mapper for SoftwareTemplate records, looked up by integer id or by string requestId,
 * with add, update, delete by id and a clear of all rows.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.SoftwareTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface SoftwareTemplateMapper {

	SoftwareTemplate getSoftwareTemplateById(@Param("id")Integer id);
    
    SoftwareTemplate getSoftwareTemplate();
    
    List<SoftwareTemplate> getSoftwareTemplateList();
    
    Integer addSoftwareTemplate(SoftwareTemplate obj);
    
    Integer updateSoftwareTemplate(SoftwareTemplate obj);
    
    Integer deleteSoftwareTemplateById(@Param("id")Integer id);

	/**
	 * Returns one entity, so a requestId matching several rows makes MyBatis throw instead of
	 * returning one of them.
	 */
	SoftwareTemplate getSoftwareTemplateByRequestId(@Param("requestId")String requestId);

	void deleteAllSoftwareTemplate();
}
