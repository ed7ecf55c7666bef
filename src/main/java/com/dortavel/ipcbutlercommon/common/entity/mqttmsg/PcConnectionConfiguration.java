package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import lombok.Data;

/**
 * core.connection.*: connection settings of the netty MQTT service.
 */
@Data
public class PcConnectionConfiguration {

    /**
     * Connect and subscribe timeout in milliseconds; 0 means the default.
     */
    private long connectionTimeout;

    /**
     * Size of the incoming queue above which the send monitor warns.
     */
    private int incomingQueueWarningThreshold;

    private MqttClientSecurityConfiguration security;
}
