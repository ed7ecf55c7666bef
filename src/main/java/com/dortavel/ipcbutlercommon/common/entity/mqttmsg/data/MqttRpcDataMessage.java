package com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An RPC request from the platform, as handed to the RPC handlers and stored (as JSON) in strategies.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqttRpcDataMessage {

    /**
     * Numeric request id from the request topic (0 when the topic carries none).
     */
    private int requestId;

    /**
     * Business request id sent by the platform.
     */
    private String bizRequestId;

    private String method;

    /**
     * Reception time, epoch milliseconds.
     */
    private Long sendTime;

    /**
     * Parameters as a JSON string.
     */
    private String params;
}
