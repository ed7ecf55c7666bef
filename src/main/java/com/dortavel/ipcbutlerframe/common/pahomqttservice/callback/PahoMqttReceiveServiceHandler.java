/*
 * Acts as a per-subscription Paho listener for service downlink messages. It decodes each payload
 * as UTF-8 and hands the text alone, without the topic, to IPahoMqttService.downServiceMsg.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.callback;

import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.mqttv5.client.IMqttMessageListener;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PahoMqttReceiveServiceHandler implements IMqttMessageListener {

    private static final Logger log = LoggerFactory.getLogger(PahoMqttReceiveServiceHandler.class);

    @Autowired
    private IPahoMqttService pahoMqttService;

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Any exception from the service is caught and logged, so a bad message never propagates
        // back into the client's listener thread.
        try {
            pahoMqttService.downServiceMsg(new String(message.getPayload(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("handle service msg error.", e);
        }
    }
}
