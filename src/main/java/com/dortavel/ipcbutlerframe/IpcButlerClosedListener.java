/*
 * On Spring context shutdown, logs the stop, asks the facility offline service to announce the
 * device offline with the reason "programExits", then logs success once that call returns. If
 * notifyFacilityOffline throws, the second log line is never written.
 */
package com.dortavel.ipcbutlerframe;

import com.dortavel.ipcbutlerframe.api.service.IFacilityOfflineService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

/**
 * @name: IpcButlerClosedListener
 * @package: com.dortavel.ipcbutlerframe
 */
@Component
public class IpcButlerClosedListener implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerClosedListener.class);

    @Resource
    private IFacilityOfflineService facilityOfflineService;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        log.info("ipc butler stop.");
        facilityOfflineService.notifyFacilityOffline("programExits");
        log.info("send facility offline message success.");
    }
}
