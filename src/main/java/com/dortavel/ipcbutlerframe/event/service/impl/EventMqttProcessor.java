/*
 * Forwards events upstream over MQTT, but only while remote configuration is enabled; otherwise
 * the call just logs. The request id, method name and params are copied into a map and wrapped in
 * a standard message tagged incident.
 */
package com.dortavel.ipcbutlerframe.event.service.impl;

import cn.hutool.core.lang.UUID;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttStandardMessage;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.common.pahomqttservice.service.IPahoMqttService;
import com.dortavel.ipcbutlerframe.event.service.EventProcess;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * MQTT事件处理器
 *
 */
@Component
public class EventMqttProcessor implements EventProcess {
    private static final Logger log = LoggerFactory.getLogger(EventMqttProcessor.class);

    @Autowired
    private IPahoMqttService pahoMqttService;

    @Override
    public void process(EventMessage eventMessage) {
        log.debug("Sending event via MQTT: {}", eventMessage);
        // Read on each call; when false this channel drops the event, and the other EventProcess
        // beans are not affected by it.
        if (EventApplicationContext.isRemoteConfigEnable()) {
            pahoMqttService.upEventMsg(buildMqttStandardMessage(eventMessage));
        }
    }

    /**
     * 构建MQTT标准消息
     *
     * @param eventMessage 事件消息
     * @return MQTT标准消息
     */
    private MqttStandardMessage buildMqttStandardMessage(EventMessage eventMessage) {
        Map<String, Object> data = new HashMap<>();
        data.put("requestId", eventMessage.getRequestId());
        data.put("methodName", eventMessage.getMethodName());
        data.put("params", eventMessage.getParams());

        // Each build takes a fresh random ID and the current time, so sending the same event twice
        // gives two distinct messages. The sign and sub-function fields are left as empty strings.
        return MqttStandardMessage
            .builder()
            .functionItem("incident")
            .subFunctionItem("")
            .createTime(System.currentTimeMillis())
            .sign("")
            .ID(UUID.randomUUID().toString())
            .data(data)
            .build();
    }
}
