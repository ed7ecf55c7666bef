package com.dortavel.ipcbutlercommon.common.entity.om;

import java.util.List;

import com.dortavel.ipcbutlercommon.common.entity.Task;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An operations and maintenance task sent by the platform (om_task RPC params).
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OmTask extends Task {

    /**
     * Serial number, unique per task.
     */
    private String sn;

    private String code;

    private String taskName;

    /**
     * Cron of the task (ONCE/TIMED and UNIFIED_PERIODIC tasks).
     */
    private String taskCron;

    private OmTaskExecuteType executeType;

    private OmTaskSubExecuteType subExecuteType;

    /**
     * Control order of the platform for this task.
     */
    private String executeControl;

    private List<SubOmTask> subTasks;

    /**
     * Key of the task in the task context, also used as a folder and file name. It is the sn, and
     * for a sub-task (a copy of the task holding only that sub-task) the sn followed by the
     * template code of the sub-task.
     *
     * @param isSubTask whether this is the one-sub-task copy of a task
     */
    public String getTaskKey(boolean isSubTask) {
        if (!isSubTask || subTasks == null || subTasks.isEmpty() || subTasks.get(0).getOmTemplateMsg() == null) {
            return sn;
        }
        return sn + "_" + subTasks.get(0).getOmTemplateMsg().getCode();
    }
}
