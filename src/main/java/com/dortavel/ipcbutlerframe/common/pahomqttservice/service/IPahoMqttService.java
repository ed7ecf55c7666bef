/*
 * Declares the MQTT operations that the implementation below either publishes upward (a standard
 * message, or a raw string on a caller-given topic) or handles when it arrives downward as a raw
 * JSON string.
 */
package com.dortavel.ipcbutlerframe.common.pahomqttservice.service;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;

public interface IPahoMqttService {

    void upAttributesMsg(MqttStandardMessage upData);

    void downAttributesMsg(String message);

    void upEventMsg(MqttStandardMessage upData);

    void downEventMsg(String message);

    void upServiceMsg(MqttStandardMessage upData);

    void downServiceMsg(String message);

    void upSystemMsg(MqttStandardMessage upData);

    void downSystemMsg(String message);

    void upCustomTopicMsg(String upTopic, String message);

    void downServiceBroadcastMsg(String jsonStr);
}
