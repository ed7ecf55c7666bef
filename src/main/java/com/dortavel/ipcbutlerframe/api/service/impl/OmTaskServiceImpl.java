/*
 * Wraps OmTaskMapper for ops tasks and their download, execution and script records, mostly by
 * direct delegation. getOmTaskExecutionDetail assembles a view of one task. It picks an execution
 * record, either the given key or the first in the task's list, and expands that record's
 * comma-separated download-record ids into rows. getDownloadProgressDetails then fills each row's
 * progress from DownloadFileContext when the file exists on disk. countOmTasks derives totals from
 * the full task list.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskCountVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionDetailVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskExecutionInfoVo;
import com.dortavel.ipcbutlercommon.common.vo.om.OmTaskVo;
import com.dortavel.ipcbutlercommon.http.DownloadFileContext;
import com.dortavel.ipcbutlerframe.api.mapper.OmTaskMapper;
import com.dortavel.ipcbutlerframe.api.service.IOmTaskService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OmTaskServiceImpl implements IOmTaskService {

    private static final Logger log = LoggerFactory.getLogger(OmTaskServiceImpl.class);

    @Resource
    private OmTaskMapper omTaskMapper;

    @Override
    public OmTaskDto parseOmTaskToDto(OmTask omTask) {
        // taskMsg and subTasks are stored as JSON strings. taskReceptionTime is stamped with the
        // current time instead of being copied, so converting the same task twice gives different
        // reception times.
        return OmTaskDto.builder()
                .sn(omTask.getSn())
                .status(omTask.getStatus())
                .taskMsg(JSONUtil.toJsonStr(omTask.getTaskMsg()))
                .taskReceptionTime(System.currentTimeMillis())
                .code(omTask.getCode())
                .taskName(omTask.getTaskName())
                .taskCron(omTask.getTaskCron())
                .executeType(omTask.getExecuteType())
                .subExecuteType(omTask.getSubExecuteType())
                .executeControl(omTask.getExecuteControl())
                .subTasks(JSONUtil.toJsonStr(omTask.getSubTasks()))
                .build();
    }

    @Override
    public Integer addOmTask(OmTaskDto omTask) {
        return omTaskMapper.addOmTask(omTask);
    }

    @Override
    public void updateOmTask(OmTaskDto omTask) {
        omTaskMapper.updateOmTask(omTask);
    }

    @Override
    public void removeOmTask(String sn) {
        omTaskMapper.removeOmTask(sn);
    }

    @Override
    public Integer addOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail) {
        return omTaskMapper.addOmTaskDownloadDetail(downloadDetail);
    }

    @Override
    public void updateOmTaskDownloadDetail(OmTaskDownloadDetailRecordDto downloadDetail) {
        omTaskMapper.updateOmTaskDownloadDetail(downloadDetail);
    }

    @Override
    public Integer addOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo) {
        return omTaskMapper.addOmTaskExecutionInfo(omTaskExecutionInfo);
    }

    @Override
    public void updateOmTaskExecutionInfo(OmTaskExecutionInfoDto omTaskExecutionInfo) {
        omTaskMapper.updateOmTaskExecutionInfo(omTaskExecutionInfo);
    }

    @Override
    public Integer addOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution) {
        return omTaskMapper.addOmTaskScriptExecutionDto(omTaskScriptExecution);
    }

    @Override
    public void updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto omTaskScriptExecution) {
        omTaskMapper.updateOmTaskScriptExecutionDto(omTaskScriptExecution);
    }

    @Override
    public List<OmTaskDto> getAllOmTask() {
        return omTaskMapper.getAllOmTask();
    }

    @Override
    public List<OmTaskVo> getOmTaskList() {
        return omTaskMapper.getOmTaskList();
    }

    @Override
    public OmTaskDto getOmTaskBySn(String sn) {
        return omTaskMapper.getOmTaskBySn(sn);
    }

    @Override
    public List<OmTaskExecutionInfoVo> getOmTaskExecutionInfoList(String sn) {
        return omTaskMapper.getOmTaskExecutionInfoList(sn);
    }

    @Override
    public OmTaskExecutionDetailVo getOmTaskExecutionDetail(String sn, String progressRecordKey) {
        OmTaskExecutionDetailVo detailInfoVo = new OmTaskExecutionDetailVo();
        // An empty or unknown sn returns a detail object with every field left unset.
        if (StrUtil.isEmpty(sn)) {
            return detailInfoVo;
        }
        OmTaskDto omTask = omTaskMapper.getOmTaskBySn(sn);
        if (omTask == null) {
            return detailInfoVo;
        }
        // These task-level fields are set in every branch once the task exists.
        detailInfoVo.setTaskName(omTask.getTaskName());
        detailInfoVo.setTaskReceptionTime(omTask.getTaskReceptionTime());
        // 确定进度记录（未指定记录时取列表中的第一条）
        if (StrUtil.isEmpty(progressRecordKey)) {
            // Which record counts as first depends on the order the mapper returns.
            List<OmTaskExecutionInfoVo> omTaskExecutionInfoList = omTaskMapper.getOmTaskExecutionInfoList(sn);
            if (CollectionUtil.isNotEmpty(omTaskExecutionInfoList)){
                OmTaskExecutionInfoVo executionInfoVo = omTaskExecutionInfoList.get(0);
                detailInfoVo.setFileDownloadDetail(buildFileDownloadDetail(executionInfoVo));
                detailInfoVo.setStartExecuteTime(executionInfoVo.getStartExecuteTime());
                detailInfoVo.setFinishExecuteTime(executionInfoVo.getFinishExecuteTime());
                detailInfoVo.setScriptExecutionDetail(omTaskMapper.getOmTaskScriptExecutionDetailsByRecordKey(executionInfoVo.getProgressRecordKey()));
                detailInfoVo.setStartDownloadTime(executionInfoVo.getStartDownloadTime());
                detailInfoVo.setFinishDownloadTime(executionInfoVo.getFinishDownloadTime());
            }else {
                // With no execution records, download rows are looked up by sn and reception time
                // instead, and the execution times and script details stay unset.
                detailInfoVo.setFileDownloadDetail(getDownloadProgressDetails(getSourceFileDownloadRecords(omTask.getSn(), omTask.getTaskReceptionTime())));
                detailInfoVo.setStartDownloadTime(omTask.getStartDownloadTime());
                detailInfoVo.setFinishDownloadTime(omTask.getFinishDownloadTime());
            }
        }else {
            // Unlike sn, the key is not checked; if the mapper returns null here,
            // buildFileDownloadDetail throws NullPointerException.
            OmTaskExecutionInfoVo omTaskExecutionInfo = omTaskMapper.getOmTaskExecutionInfoByRecordKey(progressRecordKey);
            detailInfoVo.setFileDownloadDetail(buildFileDownloadDetail(omTaskExecutionInfo));
            detailInfoVo.setStartExecuteTime(omTaskExecutionInfo.getStartExecuteTime());
            detailInfoVo.setFinishExecuteTime(omTaskExecutionInfo.getFinishExecuteTime());
            detailInfoVo.setScriptExecutionDetail(omTaskMapper.getOmTaskScriptExecutionDetailsByRecordKey(progressRecordKey));
            detailInfoVo.setStartDownloadTime(omTaskExecutionInfo.getStartDownloadTime());
            detailInfoVo.setFinishDownloadTime(omTaskExecutionInfo.getFinishDownloadTime());
        }
        return detailInfoVo;
    }

    private List<OmTaskDownloadDetailRecordDto> buildFileDownloadDetail(OmTaskExecutionInfoVo executionInfo) {
        // The ids come as a comma-separated string, for example "3,7" becomes [3, 7] before the
        // lookup. A part that doesn't parse as an integer makes Integer.valueOf throw, and the
        // exception reaches the caller.
        String sourceFileDownloadRecords = executionInfo.getSourceFileDownloadRecords();
        if (StrUtil.isEmpty(sourceFileDownloadRecords)) return Collections.emptyList();
        List<String> idsStr = StrUtil.split(sourceFileDownloadRecords, ",");
        if (CollectionUtil.isEmpty(idsStr)) return Collections.emptyList();
        List<Integer> idList = idsStr.stream().map(Integer::valueOf).collect(Collectors.toList());
        if (CollectionUtil.isEmpty(idList)) return Collections.emptyList();
        return getDownloadProgressDetails(omTaskMapper.getOmTaskDownloadDetailRecordsByIds(idList));
    }

    /**
     * Rows are updated in place and the same list is returned; rows whose file is missing keep
     * their stored progress. Any exception is logged and the list is returned as it stands, so
     * rows already handled keep their update. A null list comes back as null.
     */
    private List<OmTaskDownloadDetailRecordDto> getDownloadProgressDetails(List<OmTaskDownloadDetailRecordDto> dtoList){
        try {
            for (OmTaskDownloadDetailRecordDto recordDto : dtoList) {
                String fullFilePath = recordDto.getFileName();
                Path path = Paths.get(fullFilePath);
                File downloadFile = path.toFile();
                if (!downloadFile.exists()){
                    // 下载的文件不存在，无法展示下载的进度。
                    log.info("download file:{} is not exists.", fullFilePath);
                    continue;
                }
                Double progress = DownloadFileContext.getDownloadFileProgress(downloadFile);
                // A null or -1.0 result leaves progress untouched. Otherwise the fraction becomes
                // a whole percent by truncation: 0.456 gives 45.6, then 45.
                if (progress != null && progress != -1.0) {
                    recordDto.setProgress(BigDecimal.valueOf(progress)
                            .multiply(BigDecimal.valueOf(100L))
                            .intValue());
                }
            }
        } catch (Exception e) {
            log.error("get download progress details error.", e);
        }
        return dtoList;
    }

    @Override
    public List<OmTaskDownloadDetailRecordDto> getSourceFileDownloadRecords(String sn, Long receptionTime) {
        return omTaskMapper.getSourceFileDownloadRecords(sn, receptionTime);
    }

    @Override
    public void deleteAllOmTaskRelevanceTable(){
        // Only the three child-record tables are cleared; task rows themselves remain.
        omTaskMapper.deleteAllOmTaskDownloadDetailRecord();
        omTaskMapper.deleteAllOmTaskExecutionInfo();
        omTaskMapper.deleteAllOmTaskScriptExecution();
    }

    @Override
    public OmTaskCountVo countOmTasks() {
        List<OmTaskDto> allOmTask = omTaskMapper.getAllOmTask();
        // Because && binds tighter than ||, the time check applies only to NORMAL tasks. A FINISH
        // task counts even with a null time, while a NORMAL task with time 0 or null does not.
        long executed = allOmTask.stream()
                .filter(task -> task.getStatus() == TaskStatus.FINISH
                        || task.getStatus() == TaskStatus.NORMAL && task.getLatestExecutionTime() != null && task.getLatestExecutionTime().longValue() != 0)
                .count();
        return OmTaskCountVo.builder()
                .total((long) allOmTask.size())
                .executed(executed)
                .build();
    }
}
