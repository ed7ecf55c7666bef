/*
 * Contract for starting a device-change watch of one DevChangeEnum kind with a per-change
 * callback, and stopping it by kind.
 */
package com.dortavel.ipcbutlerframe.event.trigger;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;

import java.util.function.Function;

public interface IDevChangeMonitor {
    void startMonitor(DevChangeEnum devChangeEnum, Function<DevChange, Void> function);

    void stopMonitor(DevChangeEnum devChangeEnum);
}
