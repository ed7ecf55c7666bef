/*
 * Reads IpcButlerConfig entries one by key k or all at once, and writes one back by its primary
 * key.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.entity.IpcButlerConfig;

import java.util.List;

public interface IpcButlerConfigMapper {

	IpcButlerConfig selectByKey(String k);
	
	int updateByPrimaryKey(IpcButlerConfig ipcButlerConfig);

	List<IpcButlerConfig> selectAll();
}
