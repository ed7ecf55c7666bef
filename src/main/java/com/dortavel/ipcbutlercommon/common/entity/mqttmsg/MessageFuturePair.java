package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import io.netty.util.concurrent.Future;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A published message and the future of its publish, handed from the sender to the send monitor.
 */
@Data
@AllArgsConstructor
public class MessageFuturePair {

    private Future<? super Void> future;

    private MqttPersistentMessage message;
}
