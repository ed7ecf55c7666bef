/*
 * MyBatis mapper for IncidentRecall records, with reads by id, with no key, or within a time
 * window, plus add, update and delete, and removal of expired rows or of every row.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.IncidentRecall;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface IncidentRecallMapper {

	IncidentRecall getIncidentRecallById(@Param("id")Integer id);
    
    IncidentRecall getIncidentRecall();
    
    List<IncidentRecall> getIncidentRecallList(@Param("startTime")Long startTime, @Param("endTime")Long endTime);
    
    Integer addIncidentRecall(IncidentRecall incidentRecall);
    
    Integer updateIncidentRecall(IncidentRecall obj);
    
    Integer deleteIncidentRecallById(@Param("id")Integer id);

	/**
	 * A single unannotated simple parameter like this can be referenced by any name inside its
	 * mapped statement.
	 */
	void deleteExpiredIncidentRecall(Long expireTime);

	void deleteAllIncidentRecall();
}
