/*
 * Handler contract: takes the configs routed to it and reports the type key it is registered
 * under.
 */
package com.dortavel.ipcbutlerframe.event.trigger;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;

import java.util.List;

public interface TriggerMonitorHandler {
    void handleMonitorTask(List<EndpointMonitorConfig> configs);

    String getType(); // 返回 handler 适用的任务类型

}
