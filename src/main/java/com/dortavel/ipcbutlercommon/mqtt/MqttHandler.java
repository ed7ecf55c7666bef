package com.dortavel.ipcbutlercommon.mqtt;

import io.netty.buffer.ByteBuf;

/**
 * Receives the messages of the topic filter it was registered for with {@link MqttClient#on}.
 * Runs on the client's handler executor, not on the netty event loop.
 */
public interface MqttHandler {

    void onMessage(String topic, ByteBuf payload);
}
