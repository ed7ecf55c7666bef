package com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data;

import java.util.List;

/**
 * Receives the attributes the platform updates for a device.
 */
public interface AttributesUpdateListener {

    void onAttributesUpdated(String deviceName, List<KvEntry> attributes);
}
