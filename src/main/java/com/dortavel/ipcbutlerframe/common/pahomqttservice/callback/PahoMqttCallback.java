/*
 * Receives connection, delivery, error and authentication events from the Paho MQTT v5 client and
 * logs each one. An arriving message is the only event passed on: its payload is decoded as UTF-8
 * text and handed with its topic to the injected MqttService.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.callback;

import com.dortavel.ipcbutlerframe.common.mqttservice.MqttService;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PahoMqttCallback implements MqttCallback {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttCallback.class);

    @Autowired
    private MqttService mqttService;

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        log.info("成功连接到mqtt broker服务: {}, 是否是重连：{}", serverURI, reconnect);
    }

    @Override
    public void disconnected(MqttDisconnectResponse disconnectResponse) {
        // The reason string comes from the broker's disconnect packet and may be absent, in which
        // case the log shows null.
        log.warn("与mqtt broker服务断开: {}", disconnectResponse.getReasonString());
    }

    @Override
    public void deliveryComplete(IMqttToken token) {
        // The try block keeps a failure while reading the token from escaping the delivery
        // callback. Such a failure is logged instead.
        try {
            log.info("mqtt消息发送完成: {}, {}", token.isComplete(), token.getRequestMessage());
        } catch (Exception e) {
            log.error("mqtt 异常：{}", e);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        log.info("收到消息, 主题(topic): {}, 频次(qos): {}, 消息内容(message content):{}",
                topic,
                message.getQos(),
                new String(message.getPayload(), StandardCharsets.UTF_8)
        );
        // The payload is decoded again for forwarding. The logged text and the forwarded text are
        // the same UTF-8 string, so the topic and content reach the service unchanged.
        mqttService.onDefaultMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
    }


    @Override
    public void mqttErrorOccurred(MqttException exception) {
        log.warn("mqtt发生错误: {}", exception.getMessage());
    }

    @Override
    public void authPacketArrived(int reasonCode, MqttProperties properties) {
        log.info("认证数据包到达, 认证结果：{}", reasonCode);
    }
}
