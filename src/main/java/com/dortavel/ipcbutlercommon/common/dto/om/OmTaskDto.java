package com.dortavel.ipcbutlercommon.common.dto.om;

import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskExecuteType;
import com.dortavel.ipcbutlercommon.common.entity.om.OmTaskSubExecuteType;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of om_task: a received OM task and its run state. Times are epoch milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskDto {

    /**
     * Serial number, the key of the row.
     */
    private String sn;

    private TaskStatus status;

    /**
     * The RPC request (MqttRpcDataMessage) as JSON.
     */
    private String taskMsg;

    private Long taskReceptionTime;

    private String code;

    private String taskName;

    private String taskCron;

    private OmTaskExecuteType executeType;

    private OmTaskSubExecuteType subExecuteType;

    private String executeControl;

    /**
     * The sub-tasks (List&lt;SubOmTask&gt;) as JSON.
     */
    private String subTasks;

    private Long latestExecutionTime;

    /**
     * Name of the template being run, "" when none.
     */
    private String executingSubTask;

    private Long startDownloadTime;

    private Long finishDownloadTime;
}
