/*
 * MyBatis mapper, registered through @Mapper, for DebugTool records: a read by id, a read with no
 * key, a full list, and add, update and delete calls returning Integer results.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.DebugTool;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DebugToolMapper {
	
	DebugTool getDebugToolById(@Param("id")Integer id);
	
    /**
     * With no key, the mapped query alone picks the row; if it matches more than one, MyBatis
     * throws TooManyResultsException.
     */
    DebugTool getDebugTool();
    
    List<DebugTool> getDebugToolList();
    
    Integer addDebugTool(DebugTool obj);
    
    Integer updateDebugTool(DebugTool obj);
    
    Integer deleteDebugToolById(@Param("id")Integer id);
}
