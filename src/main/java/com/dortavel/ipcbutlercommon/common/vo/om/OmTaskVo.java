package com.dortavel.ipcbutlercommon.common.vo.om;

import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskSubExecuteType;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;

import lombok.Data;

/**
 * An OM task as listed by GET /om/getOmTaskList (the om_task columns, without the request and
 * sub-task JSON, which hold remote passwords). Times are epoch milliseconds.
 */
@Data
public class OmTaskVo {

    private String sn;

    private String code;

    private String taskName;

    private TaskStatus status;

    private Long taskReceptionTime;

    private String taskCron;

    private OmTaskExecuteType executeType;

    private OmTaskSubExecuteType subExecuteType;

    private String executeControl;

    private Long latestExecutionTime;

    private String executingSubTask;

    private Long startDownloadTime;

    private Long finishDownloadTime;
}
