/*
 * MyBatis mapper for AttrMonitor rows: a list read filtered by an enabled flag, plus insert,
 * select, update and delete by integer primary key.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AttrMonitorMapper {
	
	/**
	 * The enabled value reaches the mapped query under the name enabled.
	 */
	public List<AttrMonitor> selectAll(@Param("enabled") Integer enabled);
	
    int deleteByPrimaryKey(Integer id);

    int insert(AttrMonitor record);

    AttrMonitor selectByPrimaryKey(Integer id);

    int updateByPrimaryKey(AttrMonitor record);
}
