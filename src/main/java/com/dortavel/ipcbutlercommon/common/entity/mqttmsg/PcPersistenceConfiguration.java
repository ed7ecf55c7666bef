package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import lombok.Data;

/**
 * core.persistence.*: send buffer settings of the netty MQTT service.
 */
@Data
public class PcPersistenceConfiguration {

    /**
     * Buffer size above which buffering warns.
     */
    private int bufferSize;

    /**
     * Interval in milliseconds between polls of the send buffer; 0 means the default.
     */
    private long pollingInterval;
}
