/*
 * Implements the MQTT client status callback as a Spring bean: a lost connection is only logged as
 * a warning, and a successful reconnect does nothing.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import com.dortavel.ipcbutlercommon.mqtt.MqttClientCallback;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Mqtt消息响应客户端实现
 */
@Slf4j
@Component
public class MqttClientStatusCallback implements MqttClientCallback {
    @Override
    public void connectionLost(Throwable cause) {
        log.warn("mqtt connection lost!");
    }

    @Override
    public void onSuccessfulReconnect() {
    }
}
