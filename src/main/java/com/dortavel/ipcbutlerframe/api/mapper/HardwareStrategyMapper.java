/*
 * MyBatis mapper for HardwareStrategy records, addressed either by integer id or by a string
 * requestId, with the usual add, update, delete and list calls and a full clear.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.HardwareStrategy;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface HardwareStrategyMapper {
	
	HardwareStrategy getHardwareStrategyById(@Param("id")Integer id);
	
    HardwareStrategy getHardwareStrategy();
    
    List<HardwareStrategy> getHardwareStrategyList();
    
    Integer addHardwareStrategy(HardwareStrategy obj);
    
    Integer updateHardwareStrategy(HardwareStrategy obj);
    
    Integer deleteHardwareStrategyById(@Param("id")Integer id);

	/**
	 * Returns a single entity, so the mapped query must match at most one row for a given
	 * requestId or MyBatis throws TooManyResultsException.
	 */
	HardwareStrategy getHardwareStrategyByRequestId(@Param("requestId")String requestId);

	void deleteAllHardwareStrategy();
}
