package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The envelope of every message exchanged with the platform over MQTT, serialised with hutool
 * JSONUtil: {"functionItem","subFunctionItem","createTime","sign","ID","data"[,"dataDetails"]}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MqttStandardMessage {

    /**
     * Function of the message, e.g. register, heartbeat, remote, health or an RPC method.
     */
    private String functionItem;

    /**
     * Sub function, e.g. start / exit for remote; "" when unused.
     */
    private String subFunctionItem;

    /**
     * Creation time in epoch milliseconds; signed messages sign this value.
     */
    private Long createTime;

    /**
     * Salted SHA-256 sign, "" for unsigned messages.
     */
    private String sign;

    /**
     * Unique message id (a UUID); the JSON key is "ID".
     */
    private String ID;

    /**
     * Message body.
     */
    private Map<String, Object> data;

    /**
     * Details accompanying data (attribute details, health details grouped by type).
     */
    private Map<String, Object> dataDetails;
}
