/*
 * Declares operations on OM tasks keyed by a String sn, plus their related records: download
 * details, execution info and script executions. Each related record type has an add method
 * returning an Integer and an update method returning void. Reads return DTO or VO views: the full
 * task list, per-sn execution info and detail, and download records. One method converts an OmTask
 * entity into an OmTaskDto.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskCountVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskVo;

import java.util.List;

/**
 * <p>
 * om任务表 服务类
 * </p>
 *
 */
public interface IOmTaskService
{
    /**
     * Converts an OmTask entity into its OmTaskDto form.
     */
    OmTaskDto parseOmTaskToDto(OmTask omTask);

    Integer addOmTask(OmTaskDto omTaskDto);

    void updateOmTask(OmTaskDto omTaskDto);

    /**
     * Removal is keyed by sn, not by a numeric id.
     */
    void removeOmTask(String sn);

    Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto omTaskDownloadDetailRecordDto);

    void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto omTaskDownloadDetailRecordDto);

    Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfoDto);

    void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfoDto);

    Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecutionDto);

    void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecutionDto);

    /**
     * Returns OmTaskDto objects, while getOmTaskList returns OmTaskVo view objects.
     */
    List<OmTaskDto> getAllOmTask();

    List<OmTaskVo> getOmTaskList();

    OmTaskDto getOmTaskBySn(String sn);

    List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn);

    /**
     * A single execution is identified by the task sn together with a progressRecordKey.
     */
    OmTaskExecutionDetailVo getOmTaskExecutionDetail(String sn, String progressRecordKey);

    /**
     * Download records are looked up by both the task sn and a Long receptionTime.
     */
    List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sn, Long receptionTime);

    /**
     * Takes no argument and returns nothing.
     */
    void deleteAllOmTaskRelevanceTable();

    /**
     * Returns the counts in a single OmTaskCountVo.
     */
    OmTaskCountVo countOmTasks();

}
