package com.dortavel.ipcbutlercommon.common.enums;

/**
 * How a backup task runs: once, at creation, or again and again on its cron expression.
 * Stored by name.
 */
public enum CycleType {
    /** runs once, right when the task is created */
    ONE,
    /** runs on the task's cron expression until stopped */
    CYCLE
}
