package com.dortavel.ipcbutlercommon.common.vo.om;

import lombok.Data;

/**
 * One run of an OM task (om_task_execution_info). Times are epoch milliseconds.
 */
@Data
public class OmTaskExecutionInfoVo {

    private String sn;

    private String taskKey;

    private String progressRecordKey;

    private String executionTemplate;

    /**
     * Comma-joined ids of the download records.
     */
    private String sourceFileDownloadRecords;

    private Long startExecuteTime;

    private Long finishExecuteTime;

    private Long startDownloadTime;

    private Long finishDownloadTime;
}
