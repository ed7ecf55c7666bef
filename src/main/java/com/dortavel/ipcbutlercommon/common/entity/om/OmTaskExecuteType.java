package com.dortavel.ipcbutlercommon.common.entity.om;

/**
 * How an OM task's sub-tasks are scheduled.
 */
public enum OmTaskExecuteType {
    /**
     * All sub-tasks run once, immediately or at a time (see OmTaskSubExecuteType).
     */
    ONCE,
    /**
     * All sub-tasks run together on the task's cron.
     */
    UNIFIED_PERIODIC,
    /**
     * Each sub-task runs on its own cron.
     */
    SEPARATE_PERIODIC
}
