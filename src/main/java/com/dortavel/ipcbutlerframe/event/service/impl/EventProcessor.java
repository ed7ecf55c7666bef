/*
 * Fans an event out to every EventProcess bean in the Spring context, such as the local, MQTT and
 * SDK processors. sendEventMessage builds the message from a monitor config and an outlier
 * description, then hands it to sendEvent. sendEvent then calls each processor in turn on the
 * caller's thread.
 */
package com.dortavel.ipcbutlerframe.event.service.impl;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;
import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.event.service.EventProcess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 事件处理器
 *
 */
@Service
public class EventProcessor {
    private static final Logger log = LoggerFactory.getLogger(EventProcessor.class);

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 发送事件到各个处理器
     *
     * @param eventMessage 事件消息
     */
    public void sendEvent(EventMessage eventMessage) {
        // Bean names are fetched on every call rather than cached, and the processors run in the
        // order the context returns them.
        String[] eventBeans = applicationContext.getBeanNamesForType(EventProcess.class);
        log.info("eventBeans:{}\n eventMessage:{}", String.join(",", eventBeans), eventMessage);
        for (String eventBean : eventBeans) {
            EventProcess processor = (EventProcess) applicationContext.getBean(eventBean);
            // No try block here: an exception from one processor ends the loop, so processors
            // later in the list never receive this event.
            processor.process(eventMessage);
        }
    }

    /**
     * 发送事件消息
     *
     * @param config 监控配置
     * @param outlierDesc 异常描述
     */
    public void sendEventMessage(EndpointMonitorConfig config, String outlierDesc) {
        // The config id becomes the request id and the report identifier becomes the method name.
        // The action type and result are fixed to 记录 and success, and init() is applied to the
        // detail before it is attached.
        EventMessage eventMessage = EventMessage
            .builder()
            .requestId(config.getId())
            .methodName(config.getReportIncidentIdentifier())
            .params(EventMessage.EventMessageDetail
                .builder()
                .incidentId(config.getIncidentId())
                .reportIncidentName(config.getReportIncidentName())
                .reportIncidentLevel(config.getReportIncidentLevel())
                .reportIncidentClass(config.getReportIncidentClass())
                .reportIncidentType(config.getReportIncidentType())
                .reportIncidentSubType(config.getReportIncidentSubType())
                .outlierDesc(outlierDesc)
                .actionType("记录")
                .result("success")
                .build()
                .init())
            .build();

        sendEvent(eventMessage);
    }
}
