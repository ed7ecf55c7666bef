package com.dortavel.ipcbutlercommon.common.enums.attr;

/**
 * Kind of a disk as judged from its smartctl output. Written to JSON and compared by name.
 */
public enum DiskType {
    SSD,
    HDD,
    UNDEFINED
}
