package com.dortavel.ipcbutlercommon.common.dto.om;

import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of om_task_script_execution: one template run within a task run. Times are epoch milliseconds.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskScriptExecutionDto {

    /**
     * Generated on insert.
     */
    private Integer id;

    private String progressRecordKey;

    private String templateName;

    private TaskStatus scriptExecutionStatus;

    private Long executionScriptStartTime;

    private Long executionScriptFinishTime;
}
