package com.dortavel.ipcbutlercommon.common.dto.om;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of om_task_execution_info: one run of an OM task. Times are epoch milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskExecutionInfoDto {

    private String sn;

    private String taskKey;

    /**
     * taskKey + start time; the key of the run.
     */
    private String progressRecordKey;

    /**
     * Template name of the run (separate periodic tasks).
     */
    private String executionTemplate;

    /**
     * Comma-joined ids of the om_task_download_detail_record rows of the task.
     */
    private String sourceFileDownloadRecords;

    private Long startExecuteTime;

    private Long finishExecuteTime;

    private Long startDownloadTime;

    private Long finishDownloadTime;
}
