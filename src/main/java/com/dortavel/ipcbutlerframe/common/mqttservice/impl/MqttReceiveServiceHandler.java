/*
 * Spring bean that decodes each incoming MQTT payload as UTF-8 text and passes it, with its topic,
 * to MqttService.onServiceMessage; it keeps no state of its own.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import com.dortavel.ipcbutlercommon.mqtt.MqttHandler;
import com.dortavel.ipcbutlerframe.common.mqttservice.MqttService;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * mqtt接收服务消息处理类
 */
@Slf4j
@Component
public class MqttReceiveServiceHandler implements MqttHandler {
    @Autowired
    private MqttService mqttService;

    @Override
    public void onMessage(String topic, ByteBuf message) {
        // Netty's toString(Charset) decodes the readable bytes without moving the reader index.
        String content = message.toString(StandardCharsets.UTF_8);
        mqttService.onServiceMessage(topic, content);
    }
}
