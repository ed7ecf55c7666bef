package com.dortavel.ipcbutlercommon.common.entity.attr;

/**
 * Health of a disk judged from its SMART data.
 *
 * @name: DiskHealthStatus
 * @package: com.dortavel.ipcbutlercommon.common.entity.attr
 */
public enum DiskHealthStatus {
    /**
     * Self test passed and no abnormal attribute.
     */
    GOOD,
    /**
     * Self test passed, but some attribute is abnormal.
     */
    CAUTION,
    /**
     * Self test failed.
     */
    FAULT
}
