package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reply to an RPC request, published on devices/rpc/res/{requestId}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RpcCommandResponse {

    /**
     * Numeric request id taken from the request topic.
     */
    private int requestId;

    /**
     * Business request id sent by the platform.
     */
    private String bizRequestId;

    private String method;

    /**
     * Response body as a JSON string.
     */
    private String data;
}
