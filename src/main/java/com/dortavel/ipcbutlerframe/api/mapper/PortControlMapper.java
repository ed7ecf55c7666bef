/*
 * MyBatis mapper for PortControl records, looked up by integer id or by string requestId, with
 * add, update and delete by id, and a clear of all rows.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.PortControl;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface PortControlMapper {

	PortControl getPortControlById(@Param("id")Integer id);

	PortControl getPortControl();

	List<PortControl> getPortControlList();

	Integer addPortControl(PortControl obj);

	Integer updatePortControl(PortControl obj);

	Integer deletePortControlById(@Param("id")Integer id);

	/**
	 * A single-entity result means more than one row with the same requestId makes MyBatis throw
	 * TooManyResultsException.
	 */
	PortControl getPortControlByRequestId(@Param("requestId")String requestId);

	void deleteAllPortControl();
}
