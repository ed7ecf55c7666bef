/*
 * MyBatis mapper for O&M tasks and three kinds of record tied to them: download details, execution
 * infos and script executions. Each kind has an add and an update taking its Dto. Reads return
 * Dtos or Vo views, keyed by task sn, by execution recordKey, or by a list of download record ids.
 * Bulk deletes clear the three record tables, while tasks are removed one sn at a time.
 */
package com.dortavel.ipcbutlerframe.api.mapper;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OmTaskMapper {
	
	public Integer addOmTask(OmTaskDto omTaskDto);
	public void updateOmTask(OmTaskDto omTaskDto);
	/**
	 * A task is removed by its sn, not by a numeric id.
	 */
	public void removeOmTask(String sn);
	
	
	public Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto OmTaskDownloadDetailRecordDto);
	public void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto OmTaskDownloadDetailRecordDto);
	
	
	public Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto OmTaskExecutionInfoDto);
	public void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto OmTaskExecutionInfoDto);
	
	
	public Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto OmTaskScriptExecutionDto);
	public void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto OmTaskScriptExecutionDto);
	
	
	
	public List<OmTaskDto> getAllOmTask();
	public List<OmTaskVo>getOmTaskList();
	public List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn);
	public OmTaskExecutionInfoVo getOmTaskExecutionInfoByRecordKey(String recordKey);
	public OmTaskDto getOmTaskBySn(String sn);
	/**
	 * The ids list is handed to the mapping as a single collection parameter, which the mapped
	 * query has to iterate over itself.
	 */
	public List<OmTaskDownloadDetailRecordDto> getOmTaskDownloadDetailRecordsByIds(List<Integer> ids);
	public List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sn, Long currentTime);
	/**
	 * Script execution details are looked up through the same recordKey used by
	 * getOmTaskExecutionInfoByRecordKey.
	 */
	public List<OmTaskScriptExecutionDto> getOmTaskScriptExecutionDetailsByRecordKey(String recordKey);
	
	
	public void deleteAllOmTaskDownloadDetailRecord();
	public void deleteAllOmTaskExecutionInfo();

	public void deleteAllOmTaskScriptExecution();


	
}
