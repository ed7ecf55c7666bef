/*
 * MyBatis mapper for Strategy records, looked up by id or by method name, with add, update and
 * delete by id, and a clear of all rows.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.Strategy;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface StrategyMapper {
    
	Strategy getStrategyById(@Param("id")Integer id);
    
    Strategy getStrategy();
    
    List<Strategy> getStrategyList();
    
    Integer addStrategy(Strategy obj);
    
    Integer updateStrategy(Strategy obj);
    
    Integer deleteStrategyById(@Param("id")Integer id);

    
    /**
     * Expects at most one row for the method name; if several match, MyBatis throws
     * TooManyResultsException.
     */
    Strategy getStrategyByMethod(@Param("method")String method);
	/**
	 * The list form returns every match, so it suits partial method names where several rows can
	 * match.
	 */
	List<Strategy> getStrategyByMethodLike(@Param("method")String method);

	void deleteAllStrategy();
}
