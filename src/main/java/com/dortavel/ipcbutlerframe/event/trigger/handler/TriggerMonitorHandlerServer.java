/*
 * Builds, once after bean creation, a map from each TriggerMonitorHandler bean's getType() key to
 * that bean. The dispatcher matches config codes against these keys and calls the handlers it
 * finds.
 */
package com.dortavel.ipcbutlerframe.event.trigger.handler;

import com.dortavel.ipcbutlerframe.event.trigger.TriggerMonitorHandler;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 按类型收集所有 TriggerMonitorHandler
 */
@Service
public class TriggerMonitorHandlerServer {
    private static final Logger log = LoggerFactory.getLogger(TriggerMonitorHandlerServer.class);

    @Autowired
    private ApplicationContext applicationContext;

    private Map<String, TriggerMonitorHandler> handlers = new HashMap<>();

    @PostConstruct
    public void init() {
        // Every bean of the handler type is collected by name, so a new handler only has to be a
        // Spring bean to be found.
        String[] handlerBeans = applicationContext.getBeanNamesForType(TriggerMonitorHandler.class);
        for (String handlerBean : handlerBeans) {
            TriggerMonitorHandler handler = (TriggerMonitorHandler) applicationContext.getBean(handlerBean);
            // Two handlers returning the same type would collide here, and the one registered
            // later replaces the earlier.
            handlers.put(handler.getType(), handler);
        }
    }

    public Map<String, TriggerMonitorHandler> getHandlers() {
        // The map itself is returned, not a copy, so callers see and share the same instance.
        return handlers;
    }
}
