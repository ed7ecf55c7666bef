package com.dortavel.ipcbutlercommon.common.entity.om;

import lombok.Data;

/**
 * One sub-task of an OM task.
 */
@Data
public class SubOmTask {

    private OmTemplate omTemplateMsg;

    /**
     * Cron of the sub-task (SEPARATE_PERIODIC tasks).
     */
    private String subTaskCron;
}
