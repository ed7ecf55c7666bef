/*
 * Stores each event locally by passing the whole message to the incident recall service; it is one
 * of the EventProcess beans that EventProcessor calls for every event.
 */
package com.dortavel.ipcbutlerframe.event.service.impl;

import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;
import com.dortavel.ipcbutlerframe.api.service.IIncidentRecallService;
import com.dortavel.ipcbutlerframe.event.service.EventProcess;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 本地事件处理器
 *
 */
@Component
public class EventLocalProcessor implements EventProcess {
    private static final Logger log = LoggerFactory.getLogger(EventLocalProcessor.class);

    @Resource
    private IIncidentRecallService incidentRecallService;

    @Override
    public void process(EventMessage eventMessage) {
        log.debug("Sending event via Localstorage: {}", eventMessage);

        incidentRecallService.addIncidentRecall(eventMessage);
    }
}
