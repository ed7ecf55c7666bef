package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

/**
 * A message waiting in the send buffer of the netty MQTT service.
 */
@Data
@Builder
public class MqttPersistentMessage {

    /**
     * Key of the message's callback and delivery future.
     */
    private UUID id;

    private String topic;

    private int messageId;

    private byte[] payload;
}
