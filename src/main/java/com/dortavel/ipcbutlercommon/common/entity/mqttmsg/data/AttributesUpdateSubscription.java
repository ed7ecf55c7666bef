package com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A listener for attribute updates of the devices whose name matches a regular expression.
 */
@Data
@AllArgsConstructor
public class AttributesUpdateSubscription {

    /**
     * Regular expression the device name must match.
     */
    private String deviceNameFilter;

    private AttributesUpdateListener listener;

    public boolean matches(String deviceName) {
        return deviceName != null && deviceName.matches(deviceNameFilter);
    }
}
