package com.dortavel.ipcbutlercommon.common.enums.event;

/**
 * Kinds of device change a trigger monitor watches. The name keys the running monitors and
 * their callbacks.
 */
public enum DevChangeEnum {
    /** USB device plugged in or out */
    USB,
    /** display connected or disconnected */
    DISPLAY,
    /** SATA disk added, removed or changed */
    SATA_CHANGE,
    /** network link up or down */
    NET_ETH
}
